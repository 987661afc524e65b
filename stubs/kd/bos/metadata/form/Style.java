/* Stand-in for the host platform's designed style of a control: its border. */
package kd.bos.metadata.form;

public class Style {

    private Border border;

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }
}
