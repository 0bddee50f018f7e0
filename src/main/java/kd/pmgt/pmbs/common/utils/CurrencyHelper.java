package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币种工具
 */
public class CurrencyHelper {

    /**
     * The base currency of the organisation's account book, or null when it has none.
     */
    public static DynamicObject getCurrency(long orgId) {
        DynamicObject accountBook = BusinessDataServiceHelper.loadSingle("bd_accountbooks", "basecurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return accountBook == null ? null : accountBook.getDynamicObject("basecurrency");
    }
}
