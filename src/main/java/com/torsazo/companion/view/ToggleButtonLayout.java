package com.torsazo.companion.view;

public class ToggleButtonLayout {
}
