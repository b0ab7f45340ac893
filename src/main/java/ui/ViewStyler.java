package ui;

import app.ui.EditViewHelper;

/** The screens' name for EditViewHelper's static styling helpers. */
public class ViewStyler extends EditViewHelper {
}
