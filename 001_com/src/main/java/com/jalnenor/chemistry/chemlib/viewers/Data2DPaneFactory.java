package com.jalnenor.chemistry.chemlib.viewers;

public class Data2DPaneFactory {
    // The type is ignored; every pane is a plain Data2DPane.
    public Data2DPane createPane(String type) {
        // Each call builds a new pane that starts in zoom-region mode.
        return new Data2DPane();
    }
}
