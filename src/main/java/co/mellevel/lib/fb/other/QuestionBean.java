/*
 * Mutable holder for one feedback category: its category, description, tip text, an extra string
 * and an int priority, each set through plain setters and, except the description, read back
 * through getters; nothing here checks or orders values.
 */
package co.mellevel.lib.fb.other;

/**
 * 反馈类型实体类
 */
public class QuestionBean {

    // 分类
    private String category;
    // 描述
    private String desc;
    // 反馈提示
    private String tips;
    private String extra;
    // 排序
    private int priority;

    public String getCategory() {
        return category;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getPriority() {
        return priority;
    }

    public String getTips() {
        return tips;
    }

    @Override
    public String toString() {
        // The extra field is left out of this text.
        return "QuestionBean{" +
                "mCategory='" + category + '\'' +
                ", mDesc='" + desc + '\'' +
                ", mTips='" + tips + '\'' +
                ", mPriority=" + priority +
                '}';
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
