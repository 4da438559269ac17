/*
 * Pairs an optional bean of any type with an int view type and a checked flag, so one list can mix
 * rows of several kinds; only the flag can change after construction.
 */
package co.mellevel.lib.fb.other;

public class ViewModel<T> {

    private int mViewType;
    private boolean isChecked;
    private T mBean;

    public ViewModel(int type, T bean) {
        mViewType = type;
        mBean = bean;
    }

    /**
     * The bean stays null with this constructor.
     */
    public ViewModel(int type) {
        mViewType = type;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getViewType() {
        return mViewType;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public T getBean() {
        return mBean;
    }

    @Override
    public String toString() {
        return "ViewModel{" +
                "mViewType=" + mViewType +
                ", isChecked=" + isChecked +
                ", mBean=" + mBean +
                '}';
    }
}
