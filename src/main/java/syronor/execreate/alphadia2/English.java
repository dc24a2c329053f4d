/*
 * Sets every Language text to English: the inquiry mail's opening, the dialog message, three
 * button captions and the FAQ page.
 */
package syronor.execreate.alphadia2;

public class English extends Language {
	public English(){
		MAIL_BODY = "Please write your inquiry here.\n\n";
		DIALOG_BODY = "Before sending an inquiry, please check the FAQ.";
		BUTTON_INQUIRY = "Inquiry";
		BUTTON_FAQ = "FAQ";
		BUTTON_CANCEL = "Cancel";
		FAQ_URL = "http://www.example.com/faq/en/";
	}
}
