// Stand-in for the host platform's property interface: only what this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
