/*
 * Lets the user choose an account for the edit page, either by searching for it or by creating it
 * in a form. Search text goes to loginViewModel.accountSearchString, and the results arrive
 * through an observed LiveData. They are sorted into letter groups and shown with sticky headers
 * and a side index. Tapping a result, or a finished upload of a new account, passes the account to
 * editViewModel.setResultData and goes back. The form rows are built once in initViews and keep
 * their values in FieldItem objects. Region rows use a bottom-sheet wheel, and the country saved
 * there (selectedCountry) decides which province list is offered.
 */
package com.pelrofen.salesforcecard.edit;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.Account;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.FormField;
import com.pelrofen.salesforcecard.ui.Decoration;
import com.pelrofen.salesforcecard.ui.IconView;
import com.pelrofen.salesforcecard.ui.SideView;
import com.pelrofen.salesforcecard.ui.StickyDecoration;
import com.pelrofen.salesforcecard.ui.WheelView;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AccountFragment extends BaseFragment {
  // item types of the field list
  private static final int EDIT_FIELD = 1;
  /**
   * Marks rows whose form field has an addressType; only these can become region picker rows in
   * onBindViewHolder.
   */
  private static final int EDIT_ADDRESS = 3;

  /**
   * Sorted search results. The result adapter, the sticky header titles and the side index all
   * read this list by position, so showAccounts changes it and notifies the adapter together.
   */
  ArrayList<Account> accounts = new ArrayList<>();
  private LoginViewModel loginViewModel;
  private EditViewModel editViewModel;
  private EditText searchInput;
  private RecyclerView resultList;
  private RecyclerView fieldList;
  private AccountAdapter resultAdapter;
  private FieldAdapter fieldAdapter;
  private SideView sideView;
  private TextView titleView;
  private TextView cancelButton;
  private TextView okayButton;
  private View addButton;
  private View editHeader;
  private View editFooter;
  private String separatorTitle;
  private String defaultTitle;
  private String createTitle;
  private String infoTitle;
  private String loginHint;
  private String savedMessage;
  /**
   * Set by createAccount just before the upload, so the upload observer can hand the new account
   * back.
   */
  private Account currentAccount;
  /**
   * Keyed by the country value chosen in the picker and replaced in initViews by the view model's
   * pick list values.
   */
  private HashMap<String, ArrayList<String>> provinceMap = new HashMap<>();
  private ArrayList<String> regionList;
  private ArrayList<String> provinceList;
  /**
   * Stays null until a country is saved in the picker, so the province lookup uses a null key and,
   * without such an entry, the province picker does not open.
   */
  private String selectedCountry;
  private boolean hasRegions;
  /**
   * Shared between the wheel's selection listener and the sheet's save button; set afresh each
   * time a sheet opens.
   */
  private int selectedIndex;

  public static AccountFragment newInstance() {
    return new AccountFragment();
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_account;
  }

  /**
   * Opens on the keyword search. The chosen account, or one created from the account form, goes
   * back to the edit page through editViewModel.setResultData.
   */
  @Override
  public void initViews() {
    // Both view models are scoped to the activity, so they are the same instances that the
    // activity's other fragments get.
    loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
    editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
    titleView = findView(R.id.account_title);
    cancelButton = findView(R.id.account_cancel);
    okayButton = findView(R.id.account_okay);
    addButton = findView(R.id.account_add);
    searchInput = findView(R.id.account_search);
    resultList = findView(R.id.account_list);
    fieldList = findView(R.id.account_fields);
    sideView = findView(R.id.account_side);
    editHeader = findView(R.id.account_edit_header);
    editFooter = findView(R.id.account_edit_footer);
    cancelButton.setOnClickListener(this);
    okayButton.setOnClickListener(this);
    addButton.setOnClickListener(this);
    defaultTitle = getString(R.string.account_choose_title);
    // textOf uses the server translation for the key and falls back to the bundled string when the
    // translation is empty.
    createTitle = textOf("titleFieldNeworc", R.string.account_new_title);
    infoTitle = textOf("titleFieldaccountinfo", R.string.title_field_account_info);
    loginHint = getString(R.string.account_login_hint);
    savedMessage = getString(R.string.account_saved);
    cancelButton.setText(textOf("btnCancel", R.string.btn_cancel));
    okayButton.setText(textOf("btnSave", R.string.btn_save));
    ((TextView) addButton).setText(createTitle);
    ((TextView) editHeader).setText(infoTitle);
    // The fragment always opens on the search page.
    showForm(false);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    resultList.setLayoutManager(layoutManager);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    StickyDecoration.Builder builder = StickyDecoration.Builder.of(new Decoration.TitleProvider() {
      @Override
      public String getTitle(int position) {
        // Positions outside the list get a null title; inside it, the header shows the account's
        // group letter.
        return position < 0 || position >= accounts.size() ? null : headOf(accounts.get(position));
      }
    });
    builder.setBackgroundColor(Color.WHITE);
    builder.setRightMargin(CommonUtils.dpToPx(24.0F, dm));
    builder.setHeaderHeight(CommonUtils.dpToPx(20.0F, dm));
    builder.setTextColor(0xFF969FA2);
    builder.setTextSize(CommonUtils.spToPx(13.0F, dm));
    builder.setTextLeftMargin(CommonUtils.dpToPx(12.0F, dm));
    resultList.addItemDecoration(builder.build());
    resultAdapter = new AccountAdapter();
    resultList.setAdapter(resultAdapter);
    sideView.setOnLetterChangedListener(new SideView.OnLetterChangedListener() {
      @Override
      public void onLetterChanged(String letter) {
        // The list is sorted by group, so the first match is the top of that group; a letter with
        // no accounts leaves the scroll where it is.
        for (int i = 0; i < accounts.size(); i++) {
          if (letter.equals(headOf(accounts.get(i)))) {
            layoutManager.scrollToPositionWithOffset(i, 0);
            return;
          }
        }
      }
    });
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts to both the keyboard's search action and a hardware Enter key.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          // A hardware Enter sends both a down event and an up event, so the search runs once, on
          // the up event. An IME action has no event and runs at once; returning true consumes
          // both events.
          if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            startSearch(searchInput.getText().toString().trim());
          }
          return true;
        }
        return false;
      }
    });
    loginViewModel.getAccountSearchStringResults().observe(getViewLifecycleOwner(), new Observer<ArrayList<Account>>() {
      @Override
      public void onChanged(ArrayList<Account> results) {
        showAccounts(results);
      }
    });
    loginViewModel.getAccountUploaded().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
      @Override
      public void onChanged(Boolean uploaded) {
        // Uses currentAccount, which createAccount set before starting the upload.
        CommonUtils.showToast(getActivity(), savedMessage, Toast.LENGTH_SHORT);
        returnAccount(currentAccount);
      }
    });

    // The account form: region rows get the country / province picker when a country list exists.
    regionList = loginViewModel.getCountryCodes();
    provinceMap = loginViewModel.getPickListValues();
    // With no country codes, no row gets the picker, and country and province are typed like other
    // fields.
    hasRegions = regionList != null && regionList.size() > 0;
    ArrayList<FormField> formFields = loginViewModel.getAccountFields();
    // Sorts the fields by CardDatabase.FIELD_ORDER, which fixes the order of the form rows.
    Collections.sort(formFields, CardDatabase.FIELD_ORDER);
    fieldAdapter = new FieldAdapter();
    for (FormField formField : formFields) {
      EditFragment.FieldItem item = new EditFragment.FieldItem();
      item.type = TextUtils.isEmpty(formField.addressType) ? EDIT_FIELD : EDIT_ADDRESS;
      item.fieldName = formField.name;
      item.label = labelOf(formField);
      item.required = formField.isRequire;
      fieldAdapter.items.add(item);
    }
    fieldList.setLayoutManager(new LinearLayoutManager(getContext()));
    fieldList.setAdapter(fieldAdapter);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.account_cancel) {
      CommonUtils.hideKeyboard(searchInput);
      // While the form is showing, cancel goes back to the search page instead of leaving the
      // fragment.
      if (fieldList.getVisibility() == View.VISIBLE) {
        showForm(false);
      } else {
        goBack();
      }
    } else if (id == R.id.account_add) {
      showForm(true);
    } else if (id == R.id.account_okay) {
      createAccount();
    }
  }

  private String textOf(String key, int resId) {
    String text = loginViewModel.translate(key);
    // Example: a null or empty translation for "btnSave" gives R.string.btn_save.
    return TextUtils.isEmpty(text) ? getString(resId) : text;
  }

  private String labelOf(FormField field) {
    String language = AppPreferences.getInterfaceLanguage(getContext());
    // Any language not listed here, including English, uses labelEn. If the chosen label is empty,
    // it falls back to field.label; for example, "ja" with an empty labelJa gives field.label.
    String label = "fr".equals(language) ? field.labelFr : "de".equals(language) ? field.labelDe
        : "zh_cn".equals(language) ? field.labelZhCn : "zh_tw".equals(language) ? field.labelZhTw
        : "ja".equals(language) ? field.labelJa : "ko".equals(language) ? field.labelKo : field.labelEn;
    return TextUtils.isEmpty(label) ? field.label : label;
  }

  /**
   * Groups by headChar like the files list: a letter is its own group, anything else goes under
   * "#".
   */
  private static String headOf(Account account) {
    String head = account.headChar;
    // Example: headChar "B" gives "B", while "3", an empty string or null gives "#". Any Unicode
    // letter counts, not only Latin ones.
    return head != null && head.length() > 0 && Character.isLetter(head.codePointAt(0)) ? head : "#";
  }

  /**
   * The search page or the account form; the add button shows only where creating is allowed.
   */
  private void showForm(boolean show) {
    int form = show ? View.VISIBLE : View.GONE;
    int search = show ? View.GONE : View.VISIBLE;
    titleView.setText(show ? createTitle : defaultTitle);
    editHeader.setVisibility(form);
    fieldList.setVisibility(form);
    editFooter.setVisibility(form);
    searchInput.setVisibility(search);
    resultList.setVisibility(search);
    sideView.setVisibility(search);
    // The add button shows only on the search page, and only when
    // loginViewModel.canCreateAccount() allows it.
    addButton.setVisibility(!show && loginViewModel.canCreateAccount() ? View.VISIBLE : View.GONE);
  }

  private void startSearch(String keyword) {
    // When logged out, a toast is shown and the keyword is ignored; an empty keyword does nothing.
    if (!loginViewModel.isLoggedIn()) {
      CommonUtils.showToast(getActivity(), loginHint, Toast.LENGTH_SHORT);
    } else if (!TextUtils.isEmpty(keyword)) {
      CommonUtils.hideKeyboard(searchInput);
      loginViewModel.accountSearchString(keyword);
    }
  }

  /**
   * Sorted by group, "#" last, then by name; the side index lists the groups in that order.
   */
  private void showAccounts(ArrayList<Account> results) {
    // Copies the results, so the sort below does not reorder the list the view model delivered.
    accounts.clear();
    accounts.addAll(results);
    Collections.sort(accounts, new Comparator<Account>() {
      @Override
      public int compare(Account a1, Account a2) {
        String h1 = headOf(a1);
        String h2 = headOf(a2);
        if (!h1.equals(h2)) {
          // "#" sorts after every letter group, and other groups compare as strings. For example,
          // ("#", "A") returns 1 and ("A", "B") returns a negative number.
          return "#".equals(h1) ? 1 : "#".equals(h2) ? -1 : h1.compareTo(h2);
        }
        // Within a group, accounts are ordered by name, with each name first passed through
        // CommonUtils.safeString.
        return CommonUtils.safeString(a1.name).compareTo(CommonUtils.safeString(a2.name));
      }
    });
    // Letters are collected in first-appearance order, which is the sorted group order with "#"
    // last.
    ArrayList<String> letters = new ArrayList<>();
    for (Account account : accounts) {
      if (!letters.contains(headOf(account))) {
        letters.add(headOf(account));
      }
    }
    sideView.setLetters(letters);
    resultAdapter.notifyDataSetChanged();
  }

  private void returnAccount(Account account) {
    currentAccount = account;
    CommonUtils.hideKeyboard(searchInput);
    // Hands the account to the edit page before leaving, so it is in place when that page resumes.
    editViewModel.setResultData(account);
    goBack();
  }

  /**
   * Stops at the first empty required row. Each row's value goes into the Account field of the
   * same name, and the account is created on the server, which hands back its id.
   */
  private void createAccount() {
    Account account = new Account();
    // Rows are checked in list order. At the first empty required row the half-filled account is
    // dropped and nothing is uploaded.
    for (EditFragment.FieldItem item : fieldAdapter.items) {
      if (item.required && TextUtils.isEmpty(item.value)) {
        // The red title stays until the user types in that row, because afterTextChanged clears
        // the flag.
        item.error = true;
        fieldAdapter.notifyDataSetChanged();
        return;
      }
      try {
        // Looks up a public Account field with the row's field name and stores the String value in
        // it. A missing field or a field of another type throws; the error is logged, that row is
        // skipped, and the loop goes on.
        Account.class.getField(item.fieldName).set(account, item.value);
      } catch (Exception e) {
        LogUtil.logError("createAccount no field " + item.fieldName);
      }
    }
    // Derives headChar from the name, so the new account falls into a letter group the same way
    // search results do.
    account.headChar = CommonUtils.getHeadChar(account.name);
    currentAccount = account;
    CommonUtils.hideKeyboard(fieldList);
    // The result arrives through the getAccountUploaded observer in initViews, which returns
    // currentAccount.
    loginViewModel.uploadAccount(account);
  }

  /**
   * Picks the country, or a province of the country chosen last, for the row of this holder. A
   * new country clears the province rows.
   */
  private void showRegionPicker(DetailHolderBase holder) {
    // Finds the row through the holder's current adapter position, so a recycled holder opens the
    // picker for the row it now shows.
    EditFragment.FieldItem item = fieldAdapter.items.get(holder.getAdapterPosition());
    boolean isCountry = EditFragment.isCountryField(item.fieldName);
    if (!isCountry) {
      // The province list is looked up again on every open, so it follows the country saved most
      // recently.
      provinceList = provinceMap.get(selectedCountry);
    }
    ArrayList<String> data = isCountry ? regionList : provinceList;
    if (data == null || data.isEmpty()) {
      return;
    }
    View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wheel_view_normal, null);
    BottomSheetDialog sheet = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
    sheet.setContentView(sheetView);
    TextView cancelView = sheetView.findViewById(R.id.txt_cancel);
    TextView saveView = sheetView.findViewById(R.id.txt_save);
    cancelView.setText(textOf("btnCancel", R.string.btn_cancel));
    saveView.setText(textOf("textBtnOkay", R.string.text_btn_okay));
    WheelView<String> wheelView = sheetView.findViewById(R.id.wv_datewheel);
    // Starts the wheel on the row's current value; a value not in the list gives indexOf -1, so
    // the wheel starts at 0.
    selectedIndex = Math.max(0, data.indexOf(item.value));
    wheelView.setData(data);
    wheelView.setOnItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
      @Override
      public void onItemSelected(WheelView<String> wheel, String value, int position) {
        selectedIndex = position;
      }
    });
    wheelView.setSelectedItemPosition(selectedIndex);
    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sheet.dismiss();
      }
    });
    saveView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // data is the list captured when the sheet opened, so selectedIndex always refers to it.
        item.value = data.get(selectedIndex);
        // Saving the same country again keeps the provinces. A different country, for example a
        // change from one code to another, empties every province row, since the old province may
        // not belong to the new country.
        if (isCountry && !item.value.equals(selectedCountry)) {
          selectedCountry = item.value;
          for (EditFragment.FieldItem other : fieldAdapter.items) {
            if (EditFragment.isProvinceField(other.fieldName)) {
              other.value = "";
            }
          }
        }
        // Rebinds every row, so the cleared provinces and the new value show at once.
        fieldAdapter.notifyDataSetChanged();
        sheet.dismiss();
      }
    });
    sheet.show();
  }

  /**
   * Rows of the account form, in the look of the edit page's address rows: title, input, required
   * mark and, on region rows, the picker.
   */
  static class DetailHolderBase extends EditFragment.BaseHolder {
    EditText inputText;
    View requiredMarker;
    View pickerView;

    DetailHolderBase(@NonNull View view) {
      super(view);
      inputText = view.findViewById(R.id.txt_item_value);
      requiredMarker = view.findViewById(R.id.required_mark);
      pickerView = view.findViewById(R.id.picklist_layout);
    }
  }

  class FieldAdapter extends RecyclerView.Adapter<DetailHolderBase> {
    final ArrayList<EditFragment.FieldItem> items = new ArrayList<>();

    @NonNull
    @Override
    public DetailHolderBase onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Both row types use the same layout; only the binding differs.
      return new DetailHolderBase(LayoutInflater.from(parent.getContext()).inflate(R.layout.form_two_filed_two_right, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DetailHolderBase holder, int position) {
      EditFragment.FieldItem item = items.get(position);
      // A row becomes a region row only when country codes exist, the row is an address row, and
      // its field name is a country or a province field.
      boolean isRegion = hasRegions && item.type == EDIT_ADDRESS && (EditFragment.isCountryField(item.fieldName) || EditFragment.isProvinceField(item.fieldName));
      holder.titleText.setText(item.label);
      holder.titleText.setTextColor(item.error ? Color.RED : getResources().getColor(R.color.text_grey));
      holder.requiredMarker.setVisibility(item.required ? View.VISIBLE : View.INVISIBLE);
      holder.actionIcon.setText(R.string.arrow_left);
      holder.actionIcon.setVisibility(isRegion ? View.VISIBLE : View.INVISIBLE);
      holder.pickerView.setVisibility(isRegion ? View.VISIBLE : View.INVISIBLE);
      // Region rows cannot be typed into; their value changes only through the picker.
      holder.inputText.setEnabled(!isRegion);
      holder.inputText.setText(item.value == null ? "" : item.value);
      // As on the edit page, typing is recorded only while the input has focus, so setText here
      // does not write into the item.
      TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          item.value = s.toString().trim();
          item.error = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
      };
      // setOnFocusChangeListener replaces the previous bind's listener, so a recycled input only
      // ever adds the watcher that belongs to its current item.
      holder.inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            holder.inputText.addTextChangedListener(textWatcher);
          } else {
            holder.inputText.removeTextChangedListener(textWatcher);
          }
        }
      });
      // Non-region rows get null, which removes any picker listener left on a recycled holder.
      View.OnClickListener pickerListener = isRegion ? new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showRegionPicker(holder);
        }
      } : null;
      holder.actionIcon.setOnClickListener(pickerListener);
      holder.pickerView.setOnClickListener(pickerListener);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }
  }

  /**
   * Search results in the look of the edit page's account rows: name, phone, website, address.
   */
  class AccountAdapter extends RecyclerView.Adapter<EditFragment.DetailHolder> {
    @NonNull
    @Override
    public EditFragment.DetailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new EditFragment.DetailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.form_detail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EditFragment.DetailHolder holder, int position) {
      Account account = accounts.get(position);
      holder.titleText.setText(account.name);
      holder.valueText.setText(account.name);
      holder.selectedMarker.setVisibility(View.GONE);
      showDetail(holder.firstDetailText, holder.firstDetailIcon, account.phone);
      showDetail(holder.secondDetailText, holder.secondDetailIcon, account.website);
      // Street, city and post code are joined with no separator; when the joined text is empty,
      // showDetail hides the row.
      showDetail(holder.thirdDetailText, holder.thirdDetailIcon, CommonUtils.safeString(account.billingStreet)
          + CommonUtils.safeString(account.billingCity) + CommonUtils.safeString(account.billingPostCode));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A chosen search result goes straight back to the edit page; only new accounts are
          // uploaded.
          returnAccount(account);
        }
      });
    }

    private void showDetail(TextView text, View icon, String value) {
      text.setText(value);
      // An empty or null value hides both the text and its icon, so the row leaves no gap.
      text.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
      icon.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
      return accounts.size();
    }
  }
}
