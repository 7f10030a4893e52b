// Stand-in for the DiscreteScrollView library (not served): scroll direction of a DiscreteScrollView.
package com.yarolegovich.discretescrollview;

public enum Orientation {
    HORIZONTAL, VERTICAL
}
