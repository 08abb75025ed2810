/*
 * Content subtype with no fields of its own; it carries only the inherited Content fields.
 */
package app.model;

import java.io.Serializable;

public class Banner extends Content implements Serializable {
}
