package kd.scm.pbd.business.analyserpt;

/**
 * A card of an analysis report's grid layout: its key (i) and its cell, column x and row y, w
 * columns wide and h rows high. Cards order by their place: row first, then column.
 */
public class AnalyseCard implements Comparable<AnalyseCard> {

    private String i;
    private int x;
    private int y;
    private int w;
    private int h;

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    @Override
    public int compareTo(AnalyseCard other) {
        return y != other.y ? Integer.compare(y, other.y) : Integer.compare(x, other.x);
    }
}
