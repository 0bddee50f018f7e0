/*
 * Does the host's part for the example: seeds the stand-in store from an input file, calls the contract
 * service as the host would, prints each reply and then the stored records of the entities asked for.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.api.ContractService;
import kd.pmgt.pmct.service.impl.ContractServiceImpl;

public class ExampleHost {

    /**
     * Needs args[0] to name a UTF-8 JSON file in which the seed, calls and print arrays are all
     * present; a missing array is null and fails the loop that reads it. Seeding runs before any
     * call so the service finds its records, and printing runs after all calls so it shows the
     * final state.
     */
    public static void main(String[] args) throws IOException {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        seed(input.getJSONArray("seed"));
        ContractService service = new ContractServiceImpl();
        for (Object call : input.getJSONArray("calls")) {
            JSONObject json = (JSONObject) call;
            // Each reply follows the method name, for example "updateContractField -> done".
            System.out.println(json.getString("method") + " -> " + call(service, json));
        }
        for (Object print : input.getJSONArray("print")) {
            JSONObject json = (JSONObject) print;
            System.out.println("== " + json.getString("entity"));
            // The empty filter array sets no condition, so every record of the entity is loaded;
            // fields is a comma-separated list of the fields to load.
            for (DynamicObject record : BusinessDataServiceHelper.load(json.getString("entity"), json.getString("fields"), new QFilter[0])) {
                System.out.println(record);
            }
        }
    }

    /** Stores each record: {entity, id, field: value, ...}; a reference is given as an id, an entry field as an array of rows. */
    public static void seed(JSONArray records) {
        for (Object item : records) {
            JSONObject json = (JSONObject) item;
            // The id goes in through the constructor, so the loop below skips the entity and id
            // keys instead of setting them again.
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(json.getString("entity")), json.get("id"));
            for (Map.Entry<String, Object> field : json.entrySet()) {
                if (field.getKey().equals("entity") || field.getKey().equals("id")) {
                    continue;
                }
                // An array value is an entry field: each element becomes a new row in that field's
                // collection, with every key of the element set on the row.
                if (field.getValue() instanceof JSONArray) {
                    DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                    for (Object row : (JSONArray) field.getValue()) {
                        DynamicObject entryRow = rows.addNew();
                        ((JSONObject) row).forEach(entryRow::set);
                    }
                } else {
                    record.set(field.getKey(), field.getValue());
                }
            }
            // Each record is saved as soon as it is built, with one save per record.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /** Makes one call, {method, key, amounts} or {method, payload}, and gives its reply or its exception. */
    public static Object call(ContractService service, JSONObject call) {
        // Amounts are parsed from their text, so 30, -200 and "1.5" all become exact decimals.
        // This runs before the try, so a non-numeric amount throws out of call instead of being
        // returned.
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        JSONObject amountsJson = call.getJSONObject("amounts");
        if (amountsJson != null) {
            amountsJson.forEach((field, amount) -> amounts.put(field, new BigDecimal(amount.toString())));
        }
        try {
            // A missing method reads as null, and switching on null throws a NullPointerException,
            // which the catch turns into a reply.
            switch (call.getString("method")) {
                case "updateContractField":
                    // getLongValue gives 0 when key is absent.
                    service.updateContractField(call.getLongValue("key"), amounts);
                    return "done";
                case "updateContractPayItemField":
                    service.updateContractPayItemField(call.getLongValue("key"), amounts);
                    return "done";
                case "updateContractInvoiceInfo":
                    return service.updateContractInvoiceInfo(call.getJSONObject("payload"));
                default:
                    return "unknown method";
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions become replies, so a refused empty map comes back as
            // "KDBizException: " followed by its message.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
}
