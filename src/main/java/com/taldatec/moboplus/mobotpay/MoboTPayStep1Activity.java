/*
 * Lets the user pick which linked bank card pays an order, then hands the order and that card to
 * the password step. On creation it reads the order from the launching intent and the card list
 * from the application-wide MoCards. An empty or missing list shows a notice and disables the next
 * button. Otherwise it builds a card-choice dialog and preselects a default card, and each pick
 * from the dialog goes through selectBankCard, which stores the card and relabels the card button.
 * Exit or repay results coming back from step 2 are passed up and this screen closes.
 */
package com.taldatec.moboplus.mobotpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.HelpActivity;
import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.types.BankCard;
import com.taldatec.moboplus.types.MoCards;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;
import com.taldatec.moboplus.util.Util;

import java.util.List;

import net.jalvaria.xhtmlparser.HtmlParser;

public class MoboTPayStep1Activity extends AbsMoboPlusActivity {
    public static final String TAG_ORDER = "ORDER";

    private Order mOrder;
    private MoCards mMoCards;
    private List<BankCard> mBankCardList;
    private BankCard mSelectedBankCard;
    private Dialog mBankCardListDialog;
    /**
     * True only when the card list is non-null and holds at least one card; it also decides
     * whether getHelpText returns a prompt.
     */
    private boolean mHasOpenAccount = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobotpay_select_account);

        // updateView reads mOrder.amt, so the order extra has to be set before updateView runs at
        // the end of onCreate.
        mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
        mMoCards = MoboPlusApplication.getApplication().getMoCards();
        mBankCardList = mMoCards.bankCardList;
        mHasOpenAccount = mBankCardList != null && mBankCardList.size() > 0;

        if (!mHasOpenAccount) {
            findViewById(R.id.bank_card_info).setVisibility(View.GONE);
            findViewById(R.id.no_bank_card_notice).setVisibility(View.VISIBLE);
            HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));

            Spannable noBankCardNotice = parser.parseText(getResources()
                    .getString(R.string.mobotpay_select_bank_card_no_bank_card_notice));
            ((TextView) findViewById(R.id.no_bank_card_notice)).setText(noBankCardNotice);

            // With no cards, mSelectedBankCard is never set, so disabling next keeps step 2 from
            // being opened without a card.
            findViewById(R.id.btn_next_step).setEnabled(false);

        } else {
            // The dialog is built only in this branch, so onBtnSelectBankCardClick relies on the
            // card button being hidden when there are no cards.
            createBankCardListDialog();
            BankCard defaultBankCard = getDefaultBankCard();
            selectBankCard(defaultBankCard);
        }
        // Runs in both branches, so account name, holder name and amount are shown even when no
        // card exists.
        updateView();
    }

    private void updateView() {
        ((TextView)findViewById(R.id.account)).setText(Util.formatMoAccName(mMoCards.accountName));
        ((TextView)findViewById(R.id.name)).setText(mMoCards.name);

        HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));
        Spannable amountText = parser.parseText(getResources()
                                         .getString(R.string.mobotpay_select_bank_card_amount, (mOrder.amt)));                                 

        ((TextView)findViewById(R.id.amount)).setText(amountText);
    }

    /**
     * Returns the first card whose mainCard equals "1", or else the first card in the list. For
     * example, cards A ("0"), B ("1"), C ("1") give B; cards A ("0"), B (null) give A. It returns
     * null for a null or empty list.
     */
    private BankCard getDefaultBankCard() {
        BankCard defaultBankCard = null;
        if (mBankCardList != null && mBankCardList.size() > 0) {
            for (BankCard card : mBankCardList) {
                // Calling equals on the literal stays null-safe when mainCard is null.
                if ("1".equals(card.mainCard)) {
                    defaultBankCard = card;
                    break;
                }
            }
            if (defaultBankCard == null) {
                defaultBankCard = mBankCardList.get(0);
            }
        }
        return defaultBankCard;
    }

    /**
     * Builds the dialog once and keeps it in mBankCardListDialog; onBtnSelectBankCardClick shows
     * that same instance each time.
     */
    public void createBankCardListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mobotpay_select_bank_card_mobot);
        final BankCardAdapter bankAdapter = new BankCardAdapter();
        builder.setAdapter(bankAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked row's position, and the adapter maps positions straight
                // onto indexes in mBankCardList.
                BankCard bankCard = (BankCard) bankAdapter.getItem(which);
                selectBankCard(bankCard);
            }
        });
        mBankCardListDialog = builder.create();
    }

    private void selectBankCard(BankCard bankCard) {
        setSelectedBankCard(bankCard);
        String text = toDisplayString(bankCard);
        Button button = (Button) findViewById(R.id.bank_card_info);
        button.setText(text);
    }

    /**
     * Reads mBankCardList directly, without a copy, and uses each row's position as its id.
     */
    private class BankCardAdapter extends BaseAdapter {

        public int getCount() {
            return mBankCardList.size();
        }

        public Object getItem(int position) {
            return mBankCardList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The cast below needs the root of mobo_bankcard_popup_item to be a TextView.
                convertView = getLayoutInflater().inflate(R.layout.mobo_bankcard_popup_item, null);
            }

            BankCard bankCard = (BankCard) getItem(position);
            ((TextView) convertView).setText(toDisplayString(bankCard));
            return convertView;
        }
    }

    /**
     * Shows the bank name and the last four characters of the card number; for example, bankCardNo
     * "6222001234567890" shows as "7890".
     */
    private String toDisplayString(BankCard bankCard) {
        return String.format(
                getString(R.string.mobotpay_select_bank_card_item_text,
                bankCard.bankName,
                bankCard.bankCardNo.substring(bankCard.bankCardNo.length() - 4)));
    }

    public String getTitleText() {
        return getString(R.string.mo_pay_title);
    }

    // 下一步
    public void onBtnNextStepClick(View v) {
        Intent intent = new Intent(this, MoboTPayStep2Activity.class);
        intent.putExtra(MoboTPayStep2Activity.TAG_ORDER, mOrder);
        intent.putExtra(MoboTPayStep2Activity.TAG_BANK_CARD, getSelectedBankCard());
        startActivityForResult(intent, 0);
    }

    // 选择银行卡
    public void onBtnSelectBankCardClick(View view) {
        mBankCardListDialog.show();
    }

    private void setSelectedBankCard(BankCard mSelectedBankCard) {
        this.mSelectedBankCard = mSelectedBankCard;
    }

    private BankCard getSelectedBankCard() {
        return mSelectedBankCard;
    }

    /**
     * Exit and repay codes from step 2 are forwarded to this screen's caller and this screen
     * closes, so the whole flow unwinds. Any other code leaves the user here to pick again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean hasHelp() {
    	return true;
    }
    
    /**
     * A null help text is returned once a card exists; the prompt appears only when no card is
     * linked.
     */
    public String getHelpText() {
        return mHasOpenAccount ? null : "如何开通快捷支付?";
    }

    public void onBtnHelpClick(View view) {
        HelpActivity.show(this, 2);
        super.onBtnHelpClick(view);
    }
}
