// Stand-in for the colour picker library (not served): called with the chosen colour.
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
