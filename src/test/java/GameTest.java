import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void startsIntoMainMenu() throws Exception {
        assertEquals(0, GameLoop.getState());
        assertEquals(4096, Emu.cursorInt("selectBase"));
        System.out.println("min " + Emu.minStatus + " px " + Integer.toHexString(Emu.pixel(1, 1)));
    }
}
