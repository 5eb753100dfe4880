package zero.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import com.sun.mail.smtp.SMTPTransport;

import zero.core.connection.utils.DataUtilities;
import zero.core.context.GlobalContext;

/**
 * An outgoing mail, sent over SMTP as /config/connection/email says: its "mail.*" entries are the
 * mail session's properties (e.g. "mail.smtp.host", "mail.smtp.port"), "from" the sender of a mail
 * that names none.
 */
public class EmailConnection {
	private static final String CONFIG = "/config/connection/email";

	private final Session session;
	private final MimeMessage message;
	private final MimeMultipart attachments = new MimeMultipart();
	private String content = "";
	private String contentType = "text/plain; charset=UTF-8";

	public EmailConnection(String recipient) throws MessagingException {
		Properties properties = new Properties();
		for (Map.Entry<String, Object> entry : config().entrySet()) {
			if (entry.getKey().startsWith("mail.")) {
				properties.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		session = Session.getInstance(properties);
		message = new MimeMessage(session);
		addRecipient(recipient);
	}

	private static Map<String, Object> config() {
		return GlobalContext.zget(CONFIG, Collections.<String, Object>emptyMap());
	}

	public void addRecipient(String address) throws MessagingException {
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
	}

	public void addCcRecipient(String address) throws MessagingException {
		message.addRecipient(Message.RecipientType.CC, new InternetAddress(address));
	}

	public void addBccRecipient(String address) throws MessagingException {
		message.addRecipient(Message.RecipientType.BCC, new InternetAddress(address));
	}

	/**
	 * @param address the sender; null for the configured one (or the session's default)
	 */
	public void setFromAddress(String address) throws MessagingException {
		if (address == null) {
			address = (String) config().get("from");
		}
		if (address != null) {
			message.setFrom(new InternetAddress(address));
		}
	}

	public void setSubject(String subject) throws MessagingException {
		message.setSubject(subject, "UTF-8");
	}

	/**
	 * @param contentType e.g. "text/html; charset=UTF-8"; text/plain in UTF-8 when null
	 */
	public void setContent(String content, String contentType) {
		this.content = content;
		this.contentType = contentType == null ? "text/plain; charset=UTF-8" : contentType;
	}

	/**
	 * @param content text, bytes or a stream
	 * @param filename the name the part carries, or null
	 */
	public void addAttachment(Object content, String contentType, String filename) throws MessagingException, IOException {
		MimeBodyPart part = new MimeBodyPart();
		byte[] bytes = content instanceof byte[] ? (byte[]) content
				: content instanceof InputStream ? ((InputStream) content).readAllBytes()
				: DataUtilities.convertToString(content, null).getBytes(StandardCharsets.UTF_8);
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, contentType == null ? "application/octet-stream" : contentType)));
		if (filename != null) {
			part.setFileName(filename);
		}
		attachments.addBodyPart(part);
	}

	/**
	 * Sends the mail: its content, followed by the attachments if there are any.
	 *
	 * @return the SMTP server's last reply code as the status
	 */
	public Connection.Response send() throws MessagingException, IOException {
		if (attachments.getCount() == 0) {
			message.setContent(content, contentType);
		} else {
			MimeBodyPart body = new MimeBodyPart();
			body.setContent(content, contentType);
			attachments.addBodyPart(body, 0);
			message.setContent(attachments);
		}
		message.saveChanges();
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect();
			transport.sendMessage(message, message.getAllRecipients());
			int code = transport instanceof SMTPTransport ? ((SMTPTransport) transport).getLastReturnCode() : 250;
			return new Connection.Response(code, Collections.emptyMap(), null);
		} finally {
			transport.close();
		}
	}
}
