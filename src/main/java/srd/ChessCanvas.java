package srd;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ChessCanvas extends Canvas {
    
    int cx, cy, pad;
    int oldx, oldy; // Клетка, с которой взята перемещаемая фигура.
    
    /**
     * Indexed pole[row][column]: 0 is empty, 1 is a piece moved with FIRE (bottom rows), 2 is the
     * other side; all start on dark squares.
     */
    int [][] pole = {
            { 0, 2, 0, 2, 0, 2, 0, 2},
            { 2, 0, 2, 0, 2, 0, 2, 0},
            { 0, 2, 0, 2, 0, 2, 0, 2},
            { 0, 0, 0, 0, 0, 0, 0, 0},
            { 0, 0, 0, 0, 0, 0, 0, 0},
            { 1, 0, 1, 0, 1, 0, 1, 0},
            { 0, 1, 0, 1, 0, 1, 0, 1},
            { 1, 0, 1, 0, 1, 0, 1, 0},
    };
    
    boolean ismoving;
    
    public ChessCanvas() {
        cx=0;
        // The cursor starts at the bottom-left square, which holds a 1 piece.
        cy=7;
        pad=2;
        ismoving=false;
    }
    
    /**
     * Обработка нажатий клавиатуры
     * Если была нажата клавиша "сделать ход", 
     * то возможны 2 варианта:
     * 1.Фигура уже движется
     * 2.Фигура еще не двигалась
     * В первом варианте фигура ставится на клетку под курсором,
     * а если клетка занята, возвращается на прежнее место.
     * Во втором - если под курсором своя фигура, она берется для хода.
     */
    
    protected void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)){
            case UP:    if (cy>0) cy--; break;
            case DOWN:  if (cy<7) cy++; break;
            case LEFT:  if (cx>0) cx--; break;
            case RIGHT: if (cx<7) cx++; break;
            case FIRE: 
                // Пользователь нажал "ход". Значит движение завершено
                if (ismoving) {
                    ismoving = false;
                    // Клетка занята - вернуть фигуру назад
                    if (pole[cy][cx]!=0) { 
                        // The lifted piece goes back to the square it was taken from, so no piece
                        // is lost.
                        pole[oldy][oldx] = 1; 
                    }
                    else {
                        pole[cy][cx]=1;
                    }
                }
                else {
                    // Фигура не двигалась: взять свою фигуру с клетки под курсором
                    if (pole[cy][cx]==1) {
                        // The square is cleared while the piece is carried, so it is drawn at the
                        // cursor instead.
                        oldx=cx; oldy=cy;// Запоминаем старые координаты
                        pole[cy][cx]=0;
                        ismoving=true;
                    }
                }
                  break;
        }
        this.repaint();
    }
            
    /**
     * Отрисовка фигур и доски
     */
    
    public void paint(Graphics g) {
        // Each cell is one eighth of the canvas; for example, a 240-pixel-wide canvas gives 30-pixel
        // columns.
        int sx=getWidth()/8;
        int sy=getHeight()/8;
        int white=0;
        g.setColor(255,0,0);
        g.drawRect(0,0,getWidth()-1,getHeight()-1);
        
        // рисовать доску
        for(int i=0; i<8; i++) {
            for(int j=0; j<8; j++) {
                white= 1-white;
                if (white==1) {
                    g.setColor(255,255,255);
                } else {
                    g.setColor(255,0,0);
                }
                g.fillRect(j*sx,i*sy,sx,sy);
            }
            // Extra flip at row end: with eight cells per row the colors would otherwise repeat,
            // giving stripes instead of a checkerboard.
            white= 1-white;
        }
        // нарисовать фигуры
        for(int i=0;i<8;i++)
            for(int j=0;j<8;j++){
                if (pole[i][j]==1) {
                    g.setColor(255,0,255);
                    g.fillArc(pad+j*(sx),pad+(i*sy),sx-(pad*2),sy-(pad*2),0,360);
                }
                else if (pole[i][j]==2){
                    g.setColor(0,255,255);
                    g.fillArc(pad+j*(sx),pad+(i*sy),sx-(pad*2),sy-(pad*2),0,360);
                }
            }
        // The cursor keys hold cx and cy within 0..7; they are held here too.
        cx= cx <0 ? 0:cx; cx=cx>7 ? 7:cx;
        cy= cy <0 ? 0:cy; cy=cy>7 ? 7:cy;
        g.setColor(0,0,0);
        g.drawRect(sx*cx,sy*cy,sx,sy);
        g.drawRect(sx*cx+1,sy*cy+1,sx-2,sy-2);
        // Нарисовать перемещаемую фигуру под курсором.
        if (ismoving){
            g.setColor(64,64,64);
            g.fillArc(pad+cx*(sx),pad+(cy*sy),sx-(pad*2),sy-(pad*2),0,360);
        }
        g.setColor(0,0,0);
        g.drawString(Integer.toString(cx),0,0,0);
        g.drawString(Integer.toString(cy),0,11,0);
        g.drawString(Integer.toString(pole[cy][cx]),7,0,0);
    }
    
}
