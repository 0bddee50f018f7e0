/* Stand-in for the host business platform: the type of a main entity's records. */
package kd.bos.entity;

import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, Properties schema) {
        super(name, schema);
    }
}
