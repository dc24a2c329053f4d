/*
 * Holds one language's texts as public fields, null until a subclass's constructor fills every one
 * of them.
 */
package syronor.execreate.alphadia2;

/**
 * The texts of the inquiry dialog and mail that SendMail shows, in one language.
 */
public class Language {
	public String MAIL_BODY;
	public String DIALOG_BODY;
	public String BUTTON_INQUIRY;
	public String BUTTON_FAQ;
	public String BUTTON_CANCEL;
	public String FAQ_URL;
}
