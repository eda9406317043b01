import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void bootsToTheSoundPrompt() throws Exception
    {
        Phone.start();
        Phone.waitState(4, 20000);
        assertEquals("MIDlet-Version read", "1.0.0", Phone.midlet.getAppProperty("MIDlet-Version"));
    }
}
