package com.pelvedor.ingressmobile.object;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MySqlConnectionTest {

    @Test
    public void aFailedUpdateReturnsItsErrorAndAClosedConnectionAnswersNothing() {
        MySqlConnection db = new MySqlConnection(System.getProperty("site.db.host", "127.0.0.1") + ":"
                + System.getProperty("site.db.port", "3306") + "/" + System.getProperty("site.db.name", "ingress"), "ingress", "ingress");
        // A no-op update on a real table, so it succeeds without changing any data.
        assertEquals("", db.executeUpdate("UPDATE systemsettings SET settingvalue = settingvalue"));
        assertNotEquals("", db.executeUpdate("UPDATE no_such_table SET settingvalue = 1"));

        db.disconnect();
        assertFalse(db.isConnected());
        assertEquals("", db.query("SELECT 1"));
        assertEquals("", db.executeUpdate("UPDATE systemsettings SET settingvalue = settingvalue"));
    }
}
