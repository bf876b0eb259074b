/*
 * Drives DatabaseInterface the way the page does, through Device.call with JSON argument arrays,
 * and checks each answer's payload in the form "STATUS keep|done message". The private call helper
 * joins the payloads with List.toString, so a single result reads "[OK done …]".
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DatabaseInterfaceTest extends AppHost {

    private String call(String action, String arguments) {
        return payloads(device.call("DatabaseInterface", action, arguments)).toString();
    }

    @Test
    public void pageReadsAndWritesRows() {
        // Insert takes the table, its column names and an array of rows; here it inserts two rows.
        assertEquals("[OK done \"OK\"]", call("insert", "[\"MCCLookUp\",[\"MCC\",\"ISOSCountryID\",\"CountryName\"],[[\"262\",80,\"Germany\"],[\"263\",80,\"Germany\"]]]"));
        // Asks for only the MCC column of rows where ISOSCountryID is 80; the remaining slots are
        // option arrays and strings, as AppHost.select lays them out.
        assertEquals("OK done [{\"MCC\":\"262\"},{\"MCC\":\"263\"}]", payloads(device.call("DatabaseInterface", "select",
                "[\"MCCLookUp\",[\"MCC\"],\"ISOSCountryID = 80\",[],\"\",\"\",\"MCC\",\"\"]")).get(0));
        // Update takes the table, columns, values, a where clause and one more string.
        assertEquals("[OK done \"OK\"]", call("update", "[\"MCCLookUp\",[\"CountryName\"],[\"Deutschland\"],\"MCC = '262'\",\"\"]"));
        assertEquals("[OK done \"OK\"]", call("delete", "[\"MCCLookUp\",\"MCC = '263'\"]"));
        // Only row 262 survives, under its new name, and the number 80 comes back as the string
        // "80".
        assertEquals("OK done [{\"MCC\":\"262\",\"ISOSCountryID\":\"80\",\"CountryName\":\"Deutschland\"}]", select("MCCLookUp", "ISOSCountryID = 80"));
    }

    @Test
    public void multipleWhereClauseAndSyncReplacingAllRows() {
        // The ["multiple"] option is passed along with a where clause that joins two conditions
        // with AND.
        assertEquals("[OK done [{\"MCC\":\"405\",\"ISOSCountryID\":\"101\",\"CountryName\":\"India\"}]]",
                call("select", "[\"MCCLookUp\",[],\"ISOSCountryID = 101 AND MCC = '405'\",[\"multiple\"],\"\",\"\",\"\",\"\"]"));
        // After the sync, ContentType is expected to hold only the synced row, where LaunchTest
        // shows three rows after the first launch.
        assertEquals("[OK done \"OK\"]", call("sync", "[\"ContentType\",[\"ContentType\",\"UpdateDate\"],[[\"AppMessage\",\"2015-01-01\"]]]"));
        assertEquals("OK done [{\"ContentType\":\"AppMessage\",\"UpdateDate\":\"2015-01-01\"}]", select("ContentType", ""));
    }

    @Test
    public void tokenIsStoredAndABadTableAnswersError() {
        assertEquals("[OK done \"Database token of client recieved successfully.\"]", call("storeDBToken", "[\"client-key\"]"));
        // The SQLite error text reaches the page word for word, with status ERROR.
        assertEquals(Arrays.asList("ERROR done \"no such table: Nowhere (code 1 SQLITE_ERROR): , while compiling: UPDATE Nowhere SET a=? WHERE b=?\""),
                payloads(device.call("DatabaseInterface", "update", "[\"Nowhere\",[\"a\"],[\"1\"],\"b = 2\",\"\"]")));
        // Only the first 11 characters are compared, so the wording of the error message does not
        // matter here.
        assertEquals("[ERROR done", call("sync", "[\"Nowhere\",[\"a\"],[[1]]]").substring(0, 11));
        // An action that DatabaseInterface does not know answers with INVALID_ACTION.
        assertEquals("[INVALID_ACTION done \"INVALID_ACTION\"]", call("execute", "[]"));
    }
}
