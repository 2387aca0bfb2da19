/*
 * Sends one text message through the wireless messaging API and reports the outcome in two static
 * flags that all instances share. send() only records the number and text and clears the flags;
 * run() does the work, and once it returns either done or failed is true.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message on its own thread (JSR-120). send() arms it and sets
 * GameScreen.smsPending; GameScreen then waits for isDone() or isFailed().
 */
public class SmsSender implements Runnable {
	protected static boolean done;
	protected static boolean failed;
	private String number;
	private String text;

	public static final SmsSender create() {
		return new SmsSender();
	}

	public final void send(String number, String text) {
		this.number = number;
		this.text = text;
		// Both flags are cleared here so GameScreen cannot read the outcome of an earlier message
		// as this one's.
		done = false;
		failed = false;
		GameScreen.smsPending = true;
	}

	public void run() {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
			try {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				connection.send(message);
			} finally {
				connection.close();
			}
			done = true;
		} catch (Throwable e) {
			System.out.println("sms failed: " + e);
			failed = true;
		}
	}

	public static final boolean isDone() {
		return done;
	}

	public static final boolean isFailed() {
		return failed;
	}
}
