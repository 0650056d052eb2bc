import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void theFirstEntryStartsAGameThatAnswersTheKeysAndPauses() throws Exception {
        Phone.menu(0);
        Phone.waitForScene(17);
        assertEquals(1, Phone.get(Phone.world, "world"));
        assertEquals(1, Phone.get(Phone.world, "level"));
        assertEquals(0, Phone.get(Phone.world, "score"));
        Phone.waitForScene(16);
        Phone.waitFor(() -> Phone.get(Phone.world, "mode").equals(0));
        int y = Phone.number(Phone.world, "playerY");
        Phone.hold(-2);
        Phone.waitFor(() -> Phone.number(Phone.world, "playerY") >= y + 8 * 1024);
        Phone.release(-2);
        Phone.press(-6);
        Phone.waitForScene(6);
        Phone.press(-5);
        Phone.waitForScene(16);
        Phone.press(-6);
        Phone.waitForScene(6);
        Phone.press(-7);
        Phone.waitForScene(1);
    }
}
