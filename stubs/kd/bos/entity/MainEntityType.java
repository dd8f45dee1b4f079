/*
 * Stand-in for the platform's entity type: it names the entity, which is the table in the stand-in
 * database.
 */
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
