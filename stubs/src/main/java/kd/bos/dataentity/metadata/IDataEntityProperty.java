/* Stand-in for the host platform's property interface: name and its column (alias). */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
