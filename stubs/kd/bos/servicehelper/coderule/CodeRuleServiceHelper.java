/*
 * Stand-in for the host business platform: bill-number rules, stored as bos_coderule records with the
 * entity name (bizobject), a prefix and the last serial used.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static boolean isExist(String entityName, DynamicObject bill, String orgId) {
        return rule(entityName) != null;
    }

    /** The prefix followed by the next serial, five digits long; the serial is saved. */
    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        DynamicObject rule = rule(entityName);
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.update(rule);
        return rule.get("prefix") + String.format("%05d", serial);
    }

    private static DynamicObject rule(String entityName) {
        return BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,serial",
                new QFilter[]{new QFilter("bizobject", "=", entityName)});
    }
}
