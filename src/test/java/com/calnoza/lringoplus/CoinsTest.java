/*
 * Robolectric tests that drive the home screen's coin features end to end: the coin store dialog,
 * the earn-money screen with its payout rows, tabs and menus, linking a PayPal account through a
 * WebView login, sending payouts, and the payout and purchase history tables. Each test seeds
 * Backend with a user whose coin count is also written into the app's MYPREMIUMCOINS setting,
 * signs in, and opens a section by tag. It then polls with waitFor, because lists, toasts and
 * dialogs arrive asynchronously. The helpers find a fragment once its view exists, read TextView
 * text, and tap list rows before idling the main looper so the click handlers run.
 */
package com.calnoza.lringoplus;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.CoinStoreDialog;
import com.calnoza.lringoplus.fragments.SellCoin;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.CoinEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoinsTest extends AppTestBase {

	/**
	 * Registers one fixed user and puts the same coin count on the Backend record and in the
	 * MYPREMIUMCOINS setting, so the server and local balances agree at the start; member(60000)
	 * later shows as the balance text "60000".
	 */
	private Backend.User member(int coins) {
		Backend.User u = registered("u300001", "ann@example.org", "secret99", "Ann", "Lee");
		u.coins = coins;
		app.putIntSetting("MYPREMIUMCOINS", coins);
		return u;
	}

	/**
	 * Wraps a section key in the "details" extra that openSection reads; under the same
	 * "EarnMoney" section, "EarnMoney" opens the earn-money screen and "addcoin" opens the coin
	 * store.
	 */
	private static Bundle details(String details) {
		Bundle extras = new Bundle();
		extras.putString("details", details);
		return extras;
	}

	/**
	 * Polls until a fragment with the tag exists and has created its view, then looks it up again,
	 * so callers can use getView() without a null check.
	 */
	private static Fragment shown(final HomeActivity home, final String tag) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
				return f != null && f.getView() != null;
			}
		});
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the most recent toast counts, so a matching toast that another toast has
				// replaced does not end the wait.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for a dialog that shows message. */
	private static void waitForMessage(final String message) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Looked up again on every poll because the latest dialog can change between
				// polls.
				View text = latestDialog().findViewById(android.R.id.message);
				return text instanceof TextView && message.equals(((TextView) text).getText().toString());
			}
		});
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The side menu's "EarnMoney" entry: the earn-money screen, once its payout options are in. */
	private static SellCoin earnMoney(HomeActivity home) {
		home.openSection("EarnMoney", details("EarnMoney"));
		final SellCoin sell = (SellCoin) shown(home, "EarnMoney");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The screen lists three payout rows once its options have loaded; waiting here
				// keeps payoutRow and tapPayout from reading an empty adapter.
				return sell.payoutAdapter.getCount() == 3;
			}
		});
		return sell;
	}

	private static View payoutRow(SellCoin sell, int position) {
		// Builds a fresh row from the adapter, with the payment list as parent, instead of reading
		// a visible child, so the result does not depend on layout or scrolling.
		return sell.payoutAdapter.getView(position, null, (ViewGroup) sell.getView().findViewById(R.id.paymentList));
	}

	private static void tapPayout(SellCoin sell, int position) {
		((ListView) sell.getView().findViewById(R.id.paymentList)).performItemClick(null, position, 0);
		// Idles the main looper so the click handler, and anything it posts, runs before the
		// caller checks the results.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> cells(ViewGroup row) {
		List<String> found = new ArrayList<String>();
		// Every child is cast to TextView, so a row may hold only text cells.
		for (int i = 0; i < row.getChildCount(); i++) found.add(((TextView) row.getChildAt(i)).getText().toString());
		return found;
	}

	@Test
	public void coinStoreListsThePacksOnSaleAndLeavesTheFlowUnpaid() {
		// Two packs are offered to billing; the adapter count of 2 below depends on both.
		BillingClient.offer("calnoza.coins.1000", "$0.99", "USD");
		BillingClient.offer("calnoza.coins.5000", "$3.99", "USD");
		Backend.User u = member(250);
		HomeActivity home = signedInHome(u);
		home.openSection("EarnMoney", details("addcoin"));
		final CoinStoreDialog store = (CoinStoreDialog) shown(home, "addcoin");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return store.adapter.getCount() == 2;
			}
		});
		ListView list = (ListView) store.getView().findViewById(R.id.layout_card_view);
		View first = store.adapter.getView(0, null, list);
		assertEquals("1000 Coins", text(first, R.id.text_title));
		assertEquals("USD $0.99", text(first, R.id.text_price));
		assertEquals("5000 Coins", text(store.adapter.getView(1, null, list), R.id.text_title));

		// The test expects buying the second pack to end in the collect-failed toast, with the
		// balance still 250 in the app field, the Backend record and the dialog's balance text.
		list.performItemClick(null, 1, 0);
		waitForToast(home.getString(R.string.str_collect_coin_failed));
		assertEquals(250, app.premiumCoins);
		assertEquals(250, u.coins);
		assertEquals("250 Coins", text(store.getView(), R.id.text_balance));
	}

	@Test
	public void coinStoreWithBillingNotReadyTellsTheUserAndListsNothing() {
		BillingClient.offer("calnoza.coins.1000", "$0.99", "USD");
		HomeActivity home = signedInHome(member(0));
		// Ending the billing connection before the store opens makes the store report billing as
		// unavailable and list no packs.
		home.billingClient.endConnection();
		home.openSection("EarnMoney", details("addcoin"));
		CoinStoreDialog store = (CoinStoreDialog) shown(home, "addcoin");
		waitForToast(home.getString(R.string.billing_unavailable));
		assertEquals(0, store.adapter.getCount());
	}

	@Test
	public void earnMoneyShowsBalanceAndPayoutOptionsAndItsTabsAndMenusReachTheirScreens() {
		HomeActivity home = signedInHome(member(60000));
		SellCoin sell = earnMoney(home);
		View root = sell.getView();
		assertEquals("60000", text(root, R.id.coinBalance));
		// With 60000 coins, row 0 costs 50000 and pays USD 5.0, and row 2 still needs 140000, so
		// that row costs 200000.
		assertEquals("50000", text(payoutRow(sell, 0), R.id.payoutText));
		assertEquals("USD 5.0", text(payoutRow(sell, 0), R.id.amountText));
		assertEquals("Need 140000", text(payoutRow(sell, 2), R.id.needText));

		// The coins and cash buttons switch which of the two layouts is visible.
		root.findViewById(R.id.coinsButton).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.coinsLayout).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.cashLayout).getVisibility());
		root.findViewById(R.id.cashButton).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.cashLayout).getVisibility());

		root.findViewById(R.id.moreButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with each item: "request" must open the payouts
		// screen and "transactions" the purchases screen.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_request));
		shown(home, "payouts");
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_transactions));
		shown(home, "purchases");

		// The menu button shows an info dialog, and the withdraw button opens the coin store under
		// the "addcoin" tag.
		root.findViewById(R.id.menuButton).performClick();
		waitForMessage(home.getString(R.string.sellcoin_info));
		root.findViewById(R.id.withdrawButton).performClick();
		shown(home, "addcoin");
	}

	@Test
	public void earnMoneyLeftWhileItLoadsShowsItsPayoutOptionsOnReturn() {
		ActivityController<HomeActivity> controller = ChatTest.home(this, member(60000));
		HomeActivity home = controller.get();
		home.openSection("EarnMoney", details("EarnMoney"));
		// Runs the transaction at once so the fragment can be fetched before the lifecycle is
		// cycled.
		home.getSupportFragmentManager().executePendingTransactions();
		final SellCoin sell = (SellCoin) home.getSupportFragmentManager().findFragmentByTag("EarnMoney");
		// Home is pressed before the payout options come, and the app is opened again.
		controller.pause().stop().restart().start().resume();
		// The adapter must still fill after the pause, stop and restart, and the progress bar must
		// be hidden afterwards.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sell.payoutAdapter.getCount() == 3;
			}
		});
		assertEquals(View.GONE, sell.getView().findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void earnMoneyOpenedOnItsCoinsTabListsThePacksAndStopsItsProgressBar() {
		BillingClient.offer("calnoza.coins.1000", "$0.99", "USD");
		HomeActivity home = signedInHome(member(60000));
		Bundle args = new Bundle();
		// "coins" makes the screen open on its coins tab, which lists the billing packs in
		// coinAdapter instead of waiting on payout rows.
		args.putString("Type", "coins");
		final SellCoin sell = new SellCoin();
		sell.setArguments(args);
		home.showFragment(sell, "EarnMoney");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sell.getView() != null && sell.coinAdapter.getCount() > 0;
			}
		});
		assertEquals(View.VISIBLE, sell.getView().findViewById(R.id.coinsLayout).getVisibility());
		assertEquals(View.GONE, sell.getView().findViewById(R.id.progressBar).getVisibility());
	}

	/** Taps the PayPal button and logs in on the stand-in's connect page as the WebView would. */
	private WebView logInToPayPal(SellCoin sell, String email, String password) throws Exception {
		sell.paypalButton.performClick();
		WebView web = (WebView) latestDialog().findViewById(R.id.paypal);
		// Spaces in the loaded URL are encoded so java.net.URL accepts it.
		String connect = shadowOf(web).getLastLoadedUrl().replace(" ", "%20");
		assertTrue(connect, connect.startsWith(standIns.baseUrl() + "/paypal/connect?"));
		HttpURLConnection login = (HttpURLConnection) new URL(connect).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read; the redirect
		// target is then loaded into the WebView.
		login.setInstanceFollowRedirects(false);
		login.setDoOutput(true);
		login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = login.getOutputStream();
		// Email and password go in unencoded, so test values must not contain '&', '=' or '%'.
		out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(302, login.getResponseCode());
		// Fires the success callbacks for the connect page before the redirect target is loaded.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(login.getHeaderField("Location"));
		return web;
	}

	@Test
	public void linkingPayPalRefusesAnUnverifiedAccountAndStoresAVerifiedOne() throws Exception {
		final Backend.User u = member(0);
		// The last argument marks whether the account is verified: the first account is refused
		// and the second is linked.
		standIns.paypal.addAccount("new@example.org", "pp-pass", false);
		standIns.paypal.addAccount("ann.pp@example.org", "pp-pass", true);
		final SellCoin sell = earnMoney(signedInHome(u));

		logInToPayPal(sell, "new@example.org", "pp-pass");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert.isShowing() && "Paypal Account not verified".equals(shadowOf(alert).getTitle().toString());
			}
		});
		// The refusal names the account, and PAYPALACCOUNT stays empty.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("new@example.org"));
		assertEquals("", app.getSetting("PAYPALACCOUNT"));

		logInToPayPal(sell, "ann.pp@example.org", "pp-pass");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on the Backend record, then checks that the local setting and the button
				// text followed.
				return "ann.pp@example.org".equals(u.paypalId);
			}
		});
		assertEquals("ann.pp@example.org", app.getSetting("PAYPALACCOUNT"));
		assertTrue(sell.paypalButton.getText().toString().startsWith("ann.pp@example.org"));
	}

	@Test
	public void payoutWithEnoughCoinsIsRecordedAndLowersTheBalanceAndTooFewCoinsSendNothing() {
		final Backend.User u = member(60000);
		u.paypalId = "ann.pp@example.org";
		app.putStringSetting("PAYPALACCOUNT", "ann.pp@example.org");
		HomeActivity home = signedInHome(u);
		SellCoin sell = earnMoney(home);

		// Row 1 costs 100000 coins, so with 60000 the tap only reveals "Need 40000" and sends no
		// request to the "pp" endpoint.
		tapPayout(sell, 1);
		assertEquals(View.VISIBLE, payoutRow(sell, 1).findViewById(R.id.needText).getVisibility());
		assertEquals("Need 40000", text(payoutRow(sell, 1), R.id.needText));
		assertEquals(0, backend.requests("pp").size());

		// Row 0 costs 50000 and pays 5 USD: 60000 - 50000 leaves 10000 in the app, in Backend and
		// in the balance text, and one payout record holds the amount and the linked PayPal id.
		tapPayout(sell, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.premiumCoins == 10000;
			}
		});
		assertEquals(10000, u.coins);
		CoinEndpoints.Payout payout = backend.coins.payouts(u.id).get(0);
		assertEquals(5, payout.amount);
		assertEquals("ann.pp@example.org", payout.payPalId);
		assertEquals("10000", text(sell.getView(), R.id.coinBalance));
		// A successful payout also opens the payouts screen.
		shown(home, "payouts");
	}

	@Test
	public void payoutWithoutLinkedPayPalAccountOpensThePayPalLogIn() {
		SellCoin sell = earnMoney(signedInHome(member(60000)));
		// With no PayPal account linked, tapping a payout opens the PayPal WebView dialog instead
		// of sending a request.
		tapPayout(sell, 0);
		assertNotNull(latestDialog().findViewById(R.id.paypal));
		assertEquals(0, backend.requests("pp").size());
	}

	@Test
	public void payoutAndPurchaseHistoriesShowTheRecords() {
		Backend.User u = member(0);
		CoinEndpoints.Payout payout = new CoinEndpoints.Payout();
		payout.amount = 5;
		payout.payPalId = "ann.pp@example.org";
		backend.coins.payouts(u.id).add(payout);
		// The test expects the first purchase to show as "Success" and the second as "Failed".
		backend.coins.purchases(u.id).add(new CoinEndpoints.Purchase("calnoza.coins.1000", "0-1-1"));
		backend.coins.purchases(u.id).add(new CoinEndpoints.Purchase("calnoza.coins.5000", "1-0-0"));
		HomeActivity home = signedInHome(u);

		home.onPayoutRequested();
		final TableLayout payouts = (TableLayout) shown(home, "payouts").getView().findViewById(R.id.table);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A header row plus one payout record makes 2 children.
				return payouts.getChildCount() == 2;
			}
		});
		List<String> row = cells((ViewGroup) payouts.getChildAt(1));
		assertEquals(Arrays.asList("1", "5 USD", "pending"), row.subList(0, 3));
		// The date cell is only checked against the pattern dd/dd/yyyy, because its value depends
		// on when the record was made.
		assertTrue(row.get(3).matches("\\d\\d/\\d\\d/\\d{4}"));
		assertEquals(Arrays.asList(payout.transactionId, "ann.pp@example.org", ""), row.subList(4, 7));

		home.onHistoryOpen();
		final TableLayout purchases = (TableLayout) shown(home, "purchases").getView().findViewById(R.id.purchases_table);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A header row plus two purchases makes 3 children.
				return purchases.getChildCount() == 3;
			}
		});
		assertEquals(Arrays.asList("1", "1000", "Success"), cells((ViewGroup) purchases.getChildAt(1)).subList(0, 3));
		assertEquals(Arrays.asList("2", "5000", "Failed"), cells((ViewGroup) purchases.getChildAt(2)).subList(0, 3));
	}

	@Test
	public void historiesAnsweredErrorShowTheErrorDialogs() {
		Backend.User u = member(0);
		HomeActivity home = signedInHome(u);
		// Removing the user from Backend makes both history requests fail, and each screen answers
		// with its own error dialog.
		backend.users.remove(u.id);
		home.onPayoutRequested();
		waitForMessage(home.getString(R.string.payouts_error));
		home.onHistoryOpen();
		waitForMessage(home.getString(R.string.ps_error));
	}
}
