/*
 * Sets the same Language texts in Japanese; the test expects this set when the default locale is
 * Japan.
 */
package syronor.execreate.alphadia2;

public class Japanese extends Language {
	public Japanese(){
		MAIL_BODY = "お問い合わせ内容をご記入ください。\n\n";
		DIALOG_BODY = "お問い合わせの前に、よくある質問をご確認ください。";
		BUTTON_INQUIRY = "お問い合わせ";
		BUTTON_FAQ = "よくある質問";
		BUTTON_CANCEL = "キャンセル";
		FAQ_URL = "http://www.example.com/faq/ja/";
	}
}
