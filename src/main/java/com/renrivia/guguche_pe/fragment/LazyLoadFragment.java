package com.renrivia.guguche_pe.fragment;

/**
 * Base for pager fragments that load their data only once they are shown. loadData runs each time
 * the fragment becomes visible; subclasses set isPrepared once their views exist and call loadData
 * themselves, so data loads when both flags are true.
 */
public abstract class LazyLoadFragment extends BaseFragment {

    protected boolean isVisable;
    protected boolean isPrepared;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisable = isVisibleToUser;
        if (isVisibleToUser) {
            loadData();
        }
    }

    protected abstract void loadData();
}
