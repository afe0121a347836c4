/*
 * Passes a code and a string map to every registered handler, in the order they were added. The
 * handler list is the only state, and handlers run on whatever thread calls notifyHandlers.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * アプリ本体へ通知を届けるクラス．各アプリは{@link #addHandler}でハンドラを登録する．
 * <p>
 * 通知コード: 0 チュートリアル終了, 1 スプラッシュ生成, 2 スプラッシュ再起動, 3 課金完了, 4 tapjoy,
 * 5 ゲーム開始, 6 スプラッシュ表示, 7 初回起動, 11 AppDriver, 12 メイン画面表示, 13 メイン画面離脱，
 * ほかWebページから渡されるコード．
 */
public class MessageSender {

	/** 通知を受け取るハンドラ */
	public interface MessageHandler {
		void handleMessage(Context context, int code, Map<String, String> params);
	}

	/**
	 * CopyOnWriteArrayList lets a handler add another handler during notifyHandlers without an
	 * exception; the new handler is not called in that round.
	 */
	private final List<MessageHandler> mHandlers = new CopyOnWriteArrayList<MessageHandler>();

	public void addHandler(MessageHandler handler) {
		// Duplicates are not filtered, so adding the same handler twice calls it twice.
		mHandlers.add(handler);
	}

	/**
	 * 登録されたすべてのハンドラに通知する．登録がなければ何もしない．
	 */
	public void notifyHandlers(Context context, int code, Map<String, String> params) {
		for (MessageHandler handler : mHandlers) {
			// params may be null and is passed on as given. An exception from one handler stops
			// the handlers after it.
			handler.handleMessage(context, code, params);
		}
	}
}
