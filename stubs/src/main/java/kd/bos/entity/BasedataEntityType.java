/* Stand-in for the host platform's base data entity type: its number and name properties, when it has them. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getNumberProperty() {
        return findProperty("number") == null ? "" : "number";
    }

    public String getNameProperty() {
        return findProperty("name") == null ? "" : "name";
    }
}
