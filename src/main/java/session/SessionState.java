package session;

/*
 *  WebViewクライアントのセッション状態
 */
public class SessionState {
}
