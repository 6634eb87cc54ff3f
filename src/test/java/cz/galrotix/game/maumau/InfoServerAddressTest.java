package cz.galrotix.game.maumau;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.InfoForm;

/** Info with a descriptor whose server has a ".com" name: a JVM of its own, for its descriptor. */
public class InfoServerAddressTest {

    @Test
    public void infoCutsTheServerAddressAfterDotCom() throws Exception {
        MauMauTest test = new MauMauTest();
        Phone.select(MauMauTest.start(test, Phone.jadFor("http://games.example.com:8080/mm/")), "Info");
        assertEquals("Server: http://games.example.com", MauMauTest.texts(Phone.await(InfoForm.class))[5]);
        test.stop();
    }
}
