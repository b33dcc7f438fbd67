package speech.sdk;

/**
 * A column's name, plain and quoted for SQL.
 */
public class NameAlias {
    private final String name;

    NameAlias(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getQuoted() {
        return "`" + name + "`";
    }
}
