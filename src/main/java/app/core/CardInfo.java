/*
 * Plain holder of five card text fields (title, subtitle, code, label and note), each read and
 * written through its own getter and setter with no checks or conversion.
 */
package app.core;

public class CardInfo {
    /**
     * Every field starts as the empty string, so each getter returns non-null until a setter is
     * given null.
     */
    private String title = "";
    private String subtitle = "";
    private String code = "";
    private String label = "";
    private String note = "";

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public String getCode() {
        return code;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
