/*
 * Checks that the intro stays up for exactly 63 frames and hands over to the main menu on the
 * 64th.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroScreenTest {
    @Test
    public void logosAndLoadingHandOverToTheMainMenu() {
        Emulator.open(new IntroScreen());
        Emulator.tick(63);
        assertTrue(CMainApp.activeScreen instanceof IntroScreen);
        Emulator.tick(1);
        assertTrue(CMainApp.activeScreen instanceof GameScreen);
    }
}
