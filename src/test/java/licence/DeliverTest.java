package licence;

import static org.junit.jupiter.api.Assertions.assertThrows;

import es.evsabex.ism.deliver.Deliver;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

/**
 * The deliver client's password is kept enciphered with a key that is not in the code: making the
 * client ends there, before any e-mail address is looked up or anything is sent.
 */
class DeliverTest {

    @Test
    void newDeliverEndsAtTheHiddenPassword() {
        assertThrows(BadPaddingException.class, Deliver::new);
    }
}
