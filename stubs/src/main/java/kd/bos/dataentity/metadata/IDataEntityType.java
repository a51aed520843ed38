/* Stand-in for the host platform's entity type interface: only the members this project calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityProperty findProperty(String name);
}
