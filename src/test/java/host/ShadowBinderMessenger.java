/*
 * Replaces Messenger.send under Robolectric so that each outgoing message carries Process.myUid()
 * in sendingUid before the real send runs, so a receiver reading sendingUid sees the sender's uid.
 */
package host;

import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** The binder's part of a Messenger: it stamps each message with the sender's uid. */
@Implements(Messenger.class)
public class ShadowBinderMessenger {
  @RealObject private Messenger realMessenger;

  @Implementation
  protected void send(Message message) throws android.os.RemoteException {
    message.sendingUid = Process.myUid();
    // The @Direct reflector reaches the real send, bypassing this shadow so the call does not
    // recurse.
    reflector(MessengerReflector.class, realMessenger).send(message);
  }

  @ForType(Messenger.class)
  interface MessengerReflector {
    @Direct
    void send(Message message);
  }
}
