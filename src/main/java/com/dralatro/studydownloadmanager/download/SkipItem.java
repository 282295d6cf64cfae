/*
 * Holds one book's url, save directory and filter values, with three flags that are set and read
 * independently. The grade, layer, subject and publisher getters replace a null or empty value
 * with a fixed "全部…" label. The book name, url and save directory are returned exactly as stored,
 * null included.
 */
package com.dralatro.studydownloadmanager.download;

public class SkipItem {
    private String url;
    private String saveDir;
    private String bookName;
    private String grade;
    private String subject;
    private String layer;
    private String pubCompany;
    private boolean isItemChange = false;
    private boolean isPubCompanySet = false;
    private boolean isGradeSet = false;

    public void setGradeState(boolean state) {
        this.isGradeSet = state;
    }

    public boolean getGradeState() {
        return this.isGradeSet;
    }

    public void setPubCompanyState(boolean state) {
        this.isPubCompanySet = state;
    }

    public boolean getPubCompanyState() {
        return this.isPubCompanySet;
    }

    public void setChangeState(boolean state) {
        this.isItemChange = state;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPubCompany(String pubCompany) {
        this.pubCompany = pubCompany;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public boolean getChangeState() {
        return this.isItemChange;
    }

    public String getGrade() {
        return (this.grade != null) && (!this.grade.isEmpty()) ? this.grade : "全部年级";
    }

    public String getLayer() {
        return (this.layer != null) && (!this.layer.isEmpty()) ? this.layer : "全部类别";
    }

    /**
     * Splits the layer on '-' into the levels of a path. A value with a dash gets "全部类别-" prefixed
     * first, so "A-B" gives ["全部类别","A","B"]. A value without a dash stays alone, so "A" gives
     * ["A"]. Null or empty gives ["全部类别"]. String.split drops trailing empties, so "A-" gives
     * ["全部类别","A"].
     */
    public String[] getLayers() {
        String[] layerArray;
        if ((this.layer != null) && (!this.layer.isEmpty())) {
            String layerc;
            if (this.layer.contains("-")) {
                layerc = "全部类别-" + this.layer;
            } else {
                layerc = layer;
            }
            layerArray = layerc.split("-");
        } else {
            layerArray = new String[]{ "全部类别" };
        }
        return layerArray;
    }

    public String getSubject() {
        return (this.subject != null) && (!this.subject.isEmpty()) ? this.subject : "全部科目";
    }

    public String getPubCompany() {
        return (this.pubCompany != null) && (!this.pubCompany.isEmpty()) ? this.pubCompany : "全部出版社";
    }

    public String getBookName() {
        return bookName;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveDir() {
        return this.saveDir;
    }
}
