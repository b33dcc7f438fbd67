/*
 * Gives the NameAlias through which a column is named, as Column does.
 */
package speech.sdk;

public interface ColumnDef {
    NameAlias getAlias();
}
