/*
 * Serializable wrapper around a mutable list of names, initially empty.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NameList implements Serializable {
    public List<String> names = new ArrayList<String>();
}
