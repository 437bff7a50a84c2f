/*
 * List type that holds Links entries and is marked Serializable.
 */
package ro.velsatra.dailybibleapp.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class LinksList extends ArrayList<Links> implements Serializable {
}
