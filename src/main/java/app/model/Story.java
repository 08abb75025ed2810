/*
 * Content subtype with no fields of its own, holding only the inherited Content fields.
 */
package app.model;

import java.io.Serializable;

public class Story extends Content implements Serializable{
}
