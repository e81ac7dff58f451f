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
  private static final int EDIT_ADDRESS = 3;

  /**
   * Package-private and created empty, so code in this package can reach it, and loops over it
   * before anything is added see zero items.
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
   * Stays null until an account is assigned.
   */
  private Account currentAccount;
  /**
   * Starts as an empty map, while regionList and provinceList stay null until assigned, so those
   * two need a null check before use.
   */
  private HashMap<String, ArrayList<String>> provinceMap = new HashMap<>();
  private ArrayList<String> regionList;
  private ArrayList<String> provinceList;
  private String selectedCountry;
  private boolean hasRegions;
  /**
   * Starts at 0, so an unset selection looks the same as index 0 having been chosen.
   */
  private int selectedIndex;

  private void showRegionPicker(DetailHolderBase holderUnused) {
  }
}
