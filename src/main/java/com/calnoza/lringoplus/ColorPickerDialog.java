/*
 * Dialog wrapping a ColorPickerView with two panels: the old panel keeps the starting color and
 * the new panel follows the picker. The dialog listens to the picker itself, updates the new
 * panel, then forwards the color to the optional listener given at construction. getColor reads
 * the current value back from the picker.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {
    private ColorPickerView picker;
    private ColorPanelView oldColorPanel;
    private ColorPanelView newColorPanel;
    private ColorPickerView.OnColorChangedListener colorChangedListener;

    public ColorPickerDialog(Context context, int initialColor) {
        this(context, initialColor, null);
        initDialog(initialColor);
    }

    public ColorPickerDialog(Context context, int initialColor, ColorPickerView.OnColorChangedListener listener) {
        super(context, R.style.dialogTheme);
        colorChangedListener = listener;
        initDialog(initialColor);
    }

    private void initDialog(int initialColor) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setupViews(initialColor);
    }

    private void setupViews(int initialColor) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_color_picker, null);
        setView(dialogView);
        setTitle("Pick a Color");

        LinearLayout orientationLayout = (LinearLayout) dialogView.findViewById(R.id.color_picker_linerlayout_for_orientation);
        // The landscape layout is recognized by the presence of this LinearLayout id; a layout
        // without it is handled as portrait.
        boolean isPortrait = orientationLayout == null;

        picker = (ColorPickerView) dialogView.findViewById(R.id.color_picker_view);
        oldColorPanel = (ColorPanelView) dialogView.findViewById(R.id.color_picker_view_old_color_panel);
        newColorPanel = (ColorPanelView) dialogView.findViewById(R.id.color_picker_view_new_color_panel);

        // In portrait both sides of the old panel's parent are padded by the picker's drawing
        // offset rounded to whole pixels; in landscape only the right side is padded and the title
        // is removed.
        if (isPortrait) {
            ((LinearLayout) oldColorPanel.getParent()).setPadding(
                    Math.round(picker.getDrawingOffset()),
                    0,
                    Math.round(picker.getDrawingOffset()),
                    0
            );
        } else {
            orientationLayout.setPadding(
                    0,
                    0,
                    Math.round(picker.getDrawingOffset()),
                    0
            );
            setTitle(null);
        }

        // The listener is attached before setColor, so any change callback raised by that call
        // already reaches onColorChanged.
        picker.setOnColorChangedListener(this);
        oldColorPanel.setColor(initialColor);
        picker.setColor(initialColor, true);
    }

    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(color);
        }
    }

    public int getColor() {
        return picker.getColor();
    }

    public void setAlphaSliderShown(boolean isShown) {
        picker.setAlphaSliderVisible(isShown);
    }

}
