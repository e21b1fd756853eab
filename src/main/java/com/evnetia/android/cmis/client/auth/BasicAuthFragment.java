/*
 * Drives a login form that collects a server URL, a login method, and either a username and
 * password or a client-certificate alias, then passes them on through setLoginData. onCreateView
 * builds the spinner and autocomplete adapters from preferences and saved credentials, binds the
 * views, restores field values from the saved bundle or from preferences, and starts loading known
 * users. Typing in the URL field looks up which login methods apply and switches between the basic
 * and certificate layouts. The login button either checks the credentials or opens the system key
 * chooser, whose result arrives in alias. handleMessage enables or disables the fields, or on
 * success saves credentials and runs the configured task on another thread.
 */
package com.evnetia.android.cmis.client.auth;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.monitoring.core.api.OperationMonitor;
import com.progress.lock.core.ProgressLock;
import com.evnetia.android.tasks.Task;
import com.evnetia.android.cmis.client.ClientPreferences;
import com.evnetia.android.cmis.client.ClientResources;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.login.LoginAutocomplete;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.faba5.android.utils.views.RadioGroupUtils;
import com.faba5.android.utils.server.config.login.LoginMethod;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.net.errors.AuthenticationException;
import com.faba5.android.utils.common.StringUtils;
import com.faba5.android.utils.common.ThreadUtils;
import com.faba5.android.utils.ui.UiMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Prompts for a username and password
 */
public class BasicAuthFragment extends BaseFragment implements KeyChainAliasCallback, TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener {		
	private AutoCompleteTextView usernameField;
	private EditText passwordField;
	private LinearLayout basicLoginLayout;
	private LinearLayout certLoginLayout;
	private Spinner loginMethodSpinner;
	/**
	 * Created in onCreateView before bindViews attaches it to the spinner; selectLoginMethod and
	 * getSelectedLoginMethod dereference it, so they depend on onCreateView having run and
	 * onDestroyView not yet having cleared it.
	 */
	private LoginMethodAdapter loginMethodAdapter = null;
	private Button loginButton;
	private CheckBox saveCredentialsBox;
	private AutoCompleteTextView urlField;
	/**
	 * Starts with the saved server URL when credentials exist, otherwise with an empty growable
	 * list; it is handed to LoginAutocomplete.loadUsers together with usernameAdapter.
	 */
	private ArrayAdapter<String> urlAdapter = null;
	private LoginAutocomplete.UserAdapter usernameAdapter = null;
	private TextView footerText;
	/**
	 * Both editor listeners are created lazily by their getters and cached here until
	 * onDestroyView clears them.
	 */
	private EditorActionListener urlEditorListener;
	private EditorActionListener passwordEditorListener;
	private InputMethodManager inputMethodManager = null;
	/**
	 * Parent passed to onCreateView; hideKeyboard uses it only for its window token.
	 */
	private ViewGroup container;
	
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Registered only on the URL field in bindViews, so each edit re-resolves the login
		// methods for the URL typed so far.
		updateLoginMethods(s.toString());
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Empty text is skipped here; updateLoginMethods also ignores blank input.
		if (s == null || s.length() > 0) updateLoginMethods(s.toString());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is checked against the adapter's current count before getItem is called.
		if (usernameAdapter != null && usernameAdapter.getCount() > position) {
			LoginAutocomplete.LoginEntry loginEntry = usernameAdapter.getItem(position);
			// Picking a remembered user fills in the URL and login method from that entry and
			// clears the password, so a previously typed password is not submitted for the chosen
			// account.
			if (loginEntry != null) {
				RadioGroupUtils.setText(urlField, loginEntry.getServer());
                selectLoginMethod(loginEntry.getLoginMethod());
				RadioGroupUtils.setText(passwordField, "");				
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The base class handles the message first; the config is then read once for the switch
		// below.
		super.handleMessage(msg);
		
		final ClientConfig config = getClientConfig();
		
		switch (msg.what) {
			case 1001:
				setFieldsEnabled(false);
				break;
				
			case 1003:
				setFieldsEnabled(true);
				break;
				
			case 1004:
				// Fields are re-enabled only while the fragment is active, otherwise they stay
				// disabled.
				if (this.active) setFieldsEnabled(true);
				else setFieldsEnabled(false);
				break;
				
			// On this message the credentials are saved together with the chosen login method and
			// the checkbox state. The auto-login flag copies the checkbox, so the next
			// focusFirstEmptyField can submit the form by itself.
			case 1002:
				if (config != null) {
					// save login credentials
					getClientActivity().getPreferences().saveLoginCredentials(
						config.getUsername(),
                            config.getPassword(),
						config.getUrl().toString(), getSelectedLoginMethod(),
						isSaveCredentialsChecked(), getClientActivity()
					);
					
					// save to enable/disable auto login
					getClientActivity().getPreferences().setLoginAuto(isSaveCredentialsChecked());					
					
					final Task task = config.getTask();
					
					if (task != null) { 
						// The session is opened on the calling thread, and the task then runs in
						// the background with the config and that session.
						final SharedAccessCache.Session session = SharedAccessCache.open();
						ThreadUtils.runAsync(new Runnable() {
							@Override
							public void run() {
								task.execute(config, session);
							}
						});						
					}
				}
				break;
		}
		// Every message, including ones with no case here, is reported as handled.
		return true;
	}
	
	@Override
	protected void onError(Throwable error) {
		ClientConfig config = getClientConfig();
		// Clearing the login state and turning auto-login off stops focusFirstEmptyField from
		// resubmitting the same failing login on the next resume.
		if (config != null) config.clearLoginState();
		getClientActivity().getPreferences().setLoginAuto(false);
		
		if (error != null) {
			getClientActivity().showMessage(new UiMessage(UiMessage.Type.Login, error));
			// Authentication errors lead to navigate(1); any other error reloads the activity so
			// the form starts again.
			AuthenticationException authError = AuthenticationException.from(error);
			if (authError != null) {
				getClientActivity().navigate(1);
			} else {
				// re-initialize the login form
				getClientActivity().reload();
			}
		}
	}

	@Override
	public boolean onCertificateProblems(List<AuthenticationException> problems) {		
		return true;
	}
	
	@Override
	public void alias(String alias) {
		// Receives the alias chosen in the key chooser. The normalized value is stored as the
		// preferred certificate; a non-blank alias logs in with the currently validated URL, and a
		// blank one clears the login state.
		String certificate = RadioGroupUtils.normalize(alias);
		getClientActivity().getPreferences().setChooseCertificate(certificate);
		String url = getValidatedUrl();
		if (!StringUtils.isBlank(certificate)) {
			setLoginData(null, null, certificate, url);
		} else {
			ClientConfig config = getClientConfig();
			if (config != null) config.clearLoginState();
		}
	}
	
	@Override
	protected void setupActionBar() {
		// Called from onResume, so the action bar is reset each time the form returns to the
		// foreground.
		setHomeEnabled(true);
		setTitleEnabled(true);
		setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
		setTitle(ClientResources.string.StrAppName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.container = container;		
		View view = inflater.inflate(ClientResources.layout.fragment_basicauth, container, false);
		
		ClientPreferences p = getClientActivity().getPreferences();
		
		int[] supportedLoginMethods = null;
		OrderSettings orderSettings = p.getCurrentConfiguration();
		// Login methods come from the current configuration when it lists any, otherwise from the
		// preference defaults.
		if (orderSettings != null) supportedLoginMethods = orderSettings.getLoginMethods();
		if (supportedLoginMethods == null || supportedLoginMethods.length == 0) {
			supportedLoginMethods = p.getSupportedLoginMethods();
		}
		
		
		// hideSelectedItem is false, so the dropdown lists every method, including the selected
		// one.
		loginMethodAdapter = new LoginMethodAdapter(this, supportedLoginMethods, false);
		// saved credentials for the text fields
		String[] credentials = p.getSavedCredentials(getClientActivity());

		// credentials holds the username at index 0, the password at 1 and the server URL at 2.
		// Without a saved username both adapters start from empty lists; otherwise each wraps a
		// single entry built from the saved values, with the stored login method and 0L.
		if (credentials == null || credentials.length == 0 || credentials[0] == null) {
			urlAdapter = new ArrayAdapter<String>(getActivity(),
					ClientResources.layout.simple_auto_complete_item, 
					ClientResources.id.tv_text, 
					new ArrayList<String>(10));	
			
			usernameAdapter = new LoginAutocomplete.UserAdapter(getActivity(), new ArrayList<LoginAutocomplete.LoginEntry>(10));
			
		} else {			
			urlAdapter = new ArrayAdapter<String>(getActivity(), 
					ClientResources.layout.simple_auto_complete_item,
					ClientResources.id.tv_text, 
					Arrays.asList(new String[] {credentials[2] }));
			
			usernameAdapter = new LoginAutocomplete.UserAdapter(getActivity(),	Arrays.asList(
					new LoginAutocomplete.LoginEntry(credentials[0], credentials[2], p.getLoginMethod(), 0L)
				));
		}
		
		// Fetched before the views are bound; hideKeyboard does nothing until both this and
		// container are set.
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// bind views
		bindViews(view);
		
		if (savedInstanceState != null) {  // screen rotation / restore
			// Each field falls back to preferences on its own. For example, a bundle holding only
			// the URL restores the URL from the bundle and the username from credentials[0].
			if (savedInstanceState.containsKey("BasicAuthFragmentUrl")) { 
				RadioGroupUtils.setText(urlField, savedInstanceState.getString("BasicAuthFragmentUrl"));
			} else {
				RadioGroupUtils.setText(urlField, credentials[2] != null ? credentials[2] : "");
			}
			
			if (savedInstanceState.containsKey("BasicAuthFragmentLogin")) { 
				selectLoginMethod(savedInstanceState.getInt("BasicAuthFragmentLogin"));	
			} else {
                selectLoginMethod(p.getLoginMethod());
			}
			
			if (savedInstanceState.containsKey("BasicAuthFragmentUser")) { 
				RadioGroupUtils.setText(usernameField, savedInstanceState.getString("BasicAuthFragmentUser"));
			} else {
				RadioGroupUtils.setText(usernameField, credentials[0] != null ? credentials[0] : "");
			}
			
			if (savedInstanceState.containsKey("BasicAuthFragmentPwd")) {
				RadioGroupUtils.setText(passwordField, savedInstanceState.getString("BasicAuthFragmentPwd"));
			} else {
				RadioGroupUtils.setText(passwordField, credentials[1] != null ? credentials[1] : "");
			}
			
			if (savedInstanceState.containsKey("BasicAuthFragmentCredentials")) { 
				RadioGroupUtils.setCheckedState(saveCredentialsBox, savedInstanceState.getBoolean("BasicAuthFragmentCredentials", false));
			} else {
				RadioGroupUtils.setCheckedState(saveCredentialsBox, p.isLoginSaveCredentials());
			}
		} else {
			RadioGroupUtils.setText(usernameField, credentials[0] != null ? credentials[0] : "");
			RadioGroupUtils.setText(passwordField, credentials[1] != null ? credentials[1] : "");
			RadioGroupUtils.setText(urlField, credentials[2] != null ? credentials[2] : "");
			
			selectLoginMethod(p.getLoginMethod());
			RadioGroupUtils.setCheckedState(saveCredentialsBox, p.isLoginSaveCredentials());
		}						
				
		ClientConfig config = getClientConfig();
		if (config != null) {
			try {
				// The config first gets only the saved URL, with username, password and
				// certificate left null. A malformed URL is shown as a login message instead of
				// stopping view creation.
				config.setLoginData(null, null, null, credentials[2]);
			} catch (MalformedURLException e) {
				getClientActivity().showMessage(new UiMessage(UiMessage.Type.Login, e));
			}
		}
		
		// While isLockEnabled is false the form stays disabled and no users are loaded.
		if (!isLockEnabled()) {
			setFieldsEnabled(false);
		} else {			
			ProgressLock progressLock = getClientConfig().getProgressLock();
			long traceId = OperationMonitor.start(0L, getClientConfig().getSessionId());
			// The finally block makes sure the second progress update and OperationMonitor.stop
			// run even if loadUsers throws.
			try {
				progressLock.updateFormatted(traceId, 1000L, (byte) 50, (byte) 1, new Object[0]);
			
				LoginAutocomplete.loadUsers(config, getHandler(), usernameAdapter, urlAdapter, traceId);
			} finally {
				progressLock.update(traceId, 1000L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceId);
			}
		}
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		
		// adjustLoginBlockPadding reads the top padding from a dimension resource, which resolves
		// against the new configuration, and keeps the other three sides.
		adjustLoginBlockPadding(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
	}
		
	@Override
	public void onDestroyView() {
		// View references are dropped so the fragment does not hold destroyed views. hideKeyboard
		// has to run before inputMethodManager and container are cleared because it needs both.
		super.onDestroyView();
		urlField = null;
		loginMethodSpinner = null;
		basicLoginLayout = null;
		certLoginLayout = null;
		usernameField = null;
		passwordField = null;
		loginButton = null;
		saveCredentialsBox = null;
		footerText = null;
		hideKeyboard();
		inputMethodManager = null;
		container = null;
		urlAdapter = null;
		usernameAdapter = null;
		loginMethodAdapter = null;
		urlEditorListener = null;
		passwordEditorListener = null;
	}
	
	@Override
	public void notifyInitialized() {
		// The switch in handleMessage has no case for 2005, so only super.handleMessage can act on
		// it.
		getHandler().sendEmptyMessage(2005);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setupActionBar();
		
		// Focus handling, which can also submit the form through auto-login, is skipped while the
		// fragment is being restored.
		if (!isRestoring()) {
			focusFirstEmptyField();
		}
	}	
	
	@Override
	public void onPause() {
		// Loading is switched off before the base class pauses.
		setLoading(false);
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null argument is replaced by a new bundle before anything is written.
		if (outState == null) outState = new Bundle();
		// Workaround for bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);		
		
		// keep states after screen rotation
		outState.putString("BasicAuthFragmentUser", RadioGroupUtils.getText(usernameField));
		outState.putString("BasicAuthFragmentPwd", RadioGroupUtils.getText(passwordField));
		outState.putString("BasicAuthFragmentUrl", RadioGroupUtils.getText(urlField));
		// The numeric method value is stored here and restored in onCreateView through
		// selectLoginMethod.
		outState.putInt("BasicAuthFragmentLogin", getSelectedLoginMethod());
		outState.putBoolean("BasicAuthFragmentCredentials", isSaveCredentialsChecked());
	}
	
	@Override
	public void onClick(View v) { // button click
		// The URL is checked first; if neither login method is selected, a valid URL does nothing.
		if (!StringUtils.isBlank(getValidatedUrl())) {
			if (isBasicLoginSelected()) {
				String username = RadioGroupUtils.getText(usernameField);
				String password = RadioGroupUtils.getText(passwordField);
				loginWithCredentials(getValidatedUrl(), null, username, password);
			} else if (isCertLoginSelected()) {
				chooseClientCertificate();
			}
		} else {
			getClientActivity().showMessage(null, ClientResources.string.StrErrMalformedUrl, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Value 1 shows the basic layout and 2 the certificate layout; any other value leaves the
	 * layout as it is. The URL field's editor action is retargeted too: in basic mode it moves
	 * focus to the username, in certificate mode it clicks the login button through the password
	 * listener.
	 */
	private void showLoginLayout(LoginMethod loginMethod, boolean hideKeyboard) {
		if (loginMethod != null) {
			if (hideKeyboard) hideKeyboard();
			if (loginMethod.getValue() == 1) {
				RadioGroupUtils.showView(basicLoginLayout, true);
				RadioGroupUtils.hideView(certLoginLayout, true);				
				urlField.setOnEditorActionListener(getUrlEditorListener());
			} else if (loginMethod.getValue() == 2) {
				RadioGroupUtils.hideView(basicLoginLayout, true);
				RadioGroupUtils.showView(certLoginLayout, true);
				urlField.setOnEditorActionListener(getPasswordEditorListener());
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void adjustLoginBlockPadding(boolean portrait) {		
		// The block is looked up in the activity; if it is absent, nothing changes.
		LinearLayout loginBlock = getClientActivity().findViewById(ClientResources.id.llmw_login_block);			
		if (loginBlock != null) {			
			int leftPadding = loginBlock.getPaddingLeft();
			int rightPadding = loginBlock.getPaddingRight();
			int bottomPadding = loginBlock.getPaddingBottom();
									
			loginBlock.setPadding(leftPadding, 
				getResources().getDimensionPixelSize(ClientResources.dimen.basic_authentication_login_block_padding_top), 
				rightPadding, bottomPadding
			);
		}
	}
	
	/**
	 * Focuses the first empty field in order URL, username, password. With auto-login on and all
	 * three filled in, it clicks the login button instead. For example, with URL and username
	 * filled and auto-login off, the password field gets focus.
	 */
	private void focusFirstEmptyField() {
		if (isBasicLoginSelected()) {			
			if (getClientActivity().getPreferences().isLoginAuto() 
                && !StringUtils.isBlank(RadioGroupUtils.getText(urlField))
                && !StringUtils.isBlank(RadioGroupUtils.getText(usernameField))
                && !StringUtils.isBlank(RadioGroupUtils.getText(passwordField)) 
                && loginButton != null
            ) {					
                hideKeyboard();                
				loginButton.requestFocus(); 
				loginButton.performClick();
			} else if (!StringUtils.isBlank(RadioGroupUtils.getText(urlField)) 
                && !StringUtils.isBlank(RadioGroupUtils.getText(usernameField)) 
                && passwordField != null
            ) {
				passwordField.requestFocus();
			} else if (!StringUtils.isBlank(RadioGroupUtils.getText(urlField)) 
                && usernameField != null
            ) {
				usernameField.requestFocus();
			} else if (urlField != null) {
				urlField.requestFocus();			
			}
		} else if (isCertLoginSelected()) {				
			// Certificate mode needs only a URL to auto-submit; the click then goes to
			// chooseClientCertificate, which can reuse the stored alias.
			if (getClientActivity().getPreferences().isLoginAuto() 
                && !StringUtils.isBlank(RadioGroupUtils.getText(urlField)) 
                && loginButton != null
            ) {
				hideKeyboard();                
				loginButton.requestFocus();	
				loginButton.performClick();				
			} else if (urlField != null) { 
				urlField.requestFocus();
			}
		}
	}
	
	/**
	 * Creates a listener that targets usernameField and caches it. If usernameField is null it
	 * returns null and caches nothing, so a later call can still create it.
	 */
	private EditorActionListener getUrlEditorListener() {
		EditorActionListener result = urlEditorListener;
		if (result == null && usernameField != null) {						
			result = new EditorActionListener(usernameField);
		}
		urlEditorListener = result;
		return result;
	}
	
	/**
	 * Same lazy caching as getUrlEditorListener, but the target is the login button.
	 */
	private EditorActionListener getPasswordEditorListener() {
		EditorActionListener result = passwordEditorListener;
		if (result == null && loginButton != null) { 
			result = new EditorActionListener(loginButton);
		}
		passwordEditorListener = result;
		return result;
	}
	
	private void hideKeyboard() {
		if (inputMethodManager != null && container != null) {
			inputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
		}
	}
	
	/**
	 * Returns the field text unchanged only when java.net.URL accepts it. Blank text returns null,
	 * and so does text without a scheme such as host/path, because the constructor throws
	 * MalformedURLException.
	 */
	private String getValidatedUrl() {
		String result = null;		
		String url = RadioGroupUtils.getText(urlField);	
		if (!StringUtils.isBlank(url)) {
			try { 
				new URL(url);
				result = url;
			} catch (MalformedURLException e) {
				result = null;
			}				
		}
		return result;
	}
	
	/**
	 * With auto-login on and a stored alias, the chooser is skipped and that alias is used
	 * directly. Otherwise the system key chooser opens, limited to RSA keys, with the URL's host
	 * and port as hints and the stored alias preselected.
	 */
	private void chooseClientCertificate() {
		String url = getValidatedUrl();
		if (!StringUtils.isBlank(url)) {
			hideKeyboard();
			String alias = getClientActivity().getPreferences().getChooseCertificate();			
			if (getClientActivity().getPreferences().isLoginAuto() 
                && !StringUtils.isBlank(alias)
            ) {
				setLoginData(null, null, alias, url);
			} else {
				int port = Uri.parse(url).getPort();
				if (port < 0 && url.startsWith("https://")) {
					port = 443;
				} else if (port < 0 && url.startsWith("http://")) {
					port = 80;
				}
				String[] keytypes = new String[]{ "RSA" };
				KeyChain.choosePrivateKeyAlias(getActivity(), getAliasCallback(), keytypes, null, Uri.parse(url).getHost(), port, alias);
			}
		}
	}
	
	/**
	 * Returns the numeric value of the selected method, or 0 if there is no spinner or no item. If
	 * the selection lies past the end of the adapter, for example position 1 after setLoginMethods
	 * shrank the list to one entry, item 0 is used instead.
	 */
	private int getSelectedLoginMethod() {
		if (loginMethodSpinner != null) {			
			LoginMethod loginMethod;			
			if (loginMethodSpinner.getSelectedItemPosition() + 1 > loginMethodAdapter.getCount()) {
				loginMethod = (LoginMethod)loginMethodSpinner.getItemAtPosition(0);				
			} else {
				loginMethod = (LoginMethod)loginMethodSpinner.getSelectedItem();
			}
			
			if (loginMethod != null) {
				return loginMethod.getValue();
			}
		}
		return 0;
	}
	
	private boolean isBasicLoginSelected() {
		boolean result = false;
		if (loginMethodSpinner != null) {
			// With no spinner bound, this and isCertLoginSelected both return false, so click and
			// focus handling do nothing.
			result = getSelectedLoginMethod() == 1;
		}
		return result;
	}
	
	private boolean isCertLoginSelected() {
		boolean result = false;
		if (loginMethodSpinner != null) {
			result = getSelectedLoginMethod() == 2;
		}
		return result;
	}
	
	private boolean isSaveCredentialsChecked() {
        boolean result = false;
		// Returns false when no checkbox is bound.
		if (saveCredentialsBox != null) {
			result = saveCredentialsBox.isChecked();
		}
		return result;
	}
	
	private void bindViews(View view) {		
		urlField = view.findViewById(ClientResources.id.et_url);		
		loginMethodSpinner = view.findViewById(ClientResources.id.s_loginmethod);
		basicLoginLayout = view.findViewById(ClientResources.id.ll_login_basic);
		certLoginLayout = view.findViewById(ClientResources.id.ll_login_cert);
		usernameField = view.findViewById(ClientResources.id.et_username);
		passwordField = view.findViewById(ClientResources.id.et_password);
		loginButton = view.findViewById(ClientResources.id.btn_login);
		saveCredentialsBox = view.findViewById(ClientResources.id.cb_save_credentials);
		footerText = view.findViewById(ClientResources.id.tv_footer);		
		
		// The text watcher is removed before being added so that binding again does not register
		// this fragment twice.
		if (urlField != null) {
			urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			urlField.removeTextChangedListener(this);
			urlField.addTextChangedListener(this);
			urlField.setOnEditorActionListener(getUrlEditorListener());
			if (urlAdapter != null) {
				urlField.setAdapter(urlAdapter); 	
				// Threshold 1 shows suggestions after the first typed character.
				urlField.setThreshold(1);
			}
		}
		if (loginMethodAdapter != null && loginMethodSpinner != null) {
			loginMethodSpinner.setAdapter(loginMethodAdapter);
			loginMethodSpinner.setOnItemSelectedListener(loginMethodAdapter);
		}		
		if (usernameField != null) {
			usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (usernameAdapter != null) {
				usernameField.setAdapter(usernameAdapter); 
				usernameField.setThreshold(1);
				usernameField.setOnItemClickListener(this);
			}
			// The Enter key in the username field moves focus to the password; in the password
			// field it clicks the login button.
			usernameField.setOnEditorActionListener(new EditorActionListener(passwordField));
		}
		if (passwordField != null) {
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			passwordField.setOnEditorActionListener(getPasswordEditorListener());
		}
		if (loginButton != null) {
			loginButton.setOnClickListener(this);
		}
		if (saveCredentialsBox != null) {
			saveCredentialsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox is written straight to preferences. Unchecking it also clears
					// the stored password and certificate right away, before any login.
					getClientActivity().getPreferences().setSaveCredentials(isChecked);
					if (!isChecked) {
						getClientActivity().getPreferences().clearLoginPassword();
						getClientActivity().getPreferences().clearCertificate();
					}
				}
	        });		
		}				
		if (footerText != null) {			
			Calendar calendar = Calendar.getInstance();
			// The year is passed as a string because MessageFormat would format a four-digit int
			// with a grouping separator.
			String year = "" + calendar.get(Calendar.YEAR);
			String footerTextValue = MessageFormat.format(getClientActivity().getString(ClientResources.string.StrCopyrightLogin), year);
			footerText.setText(footerTextValue);
		}
	}
	
	@Override
	public void loginWithCredentials(String serverUrl, String certificate, String username, String password) {		
		// A blank username, password or URL shows the failure message; otherwise the keyboard is
		// hidden and the login data is set with no certificate.
		if (StringUtils.isBlank(username) 
            || StringUtils.isBlank(password) 
            || StringUtils.isBlank(serverUrl)
        ) {
			getClientActivity().showMessage(null, ClientResources.string.StrErrBasicAuthenticationFailed, Toast.LENGTH_LONG);
		} else {
			hideKeyboard();
			setLoginData(username, password, null, serverUrl);
		}
	}
	
	private void updateLoginMethods(String urlString) {
		if (!StringUtils.isBlank(urlString)) {
			ClientPreferences p = getClientActivity().getPreferences();
			// A per-URL app configuration, when one exists, takes precedence over the default
			// supported methods.
			OrderSettings appConfig = p.getMobileAppConfiguration(urlString);
			int[] supportedLoginMethods;
			
			if (appConfig != null) {
				supportedLoginMethods = appConfig.getLoginMethods();
			} else {
				supportedLoginMethods = p.getSupportedLoginMethods();
			}
			// An empty list leaves the spinner unchanged. After the adapter is replaced, the
			// layout is refreshed without hiding the keyboard because the user is still typing.
			if (supportedLoginMethods != null && supportedLoginMethods.length > 0) {
				loginMethodAdapter.setLoginMethods(supportedLoginMethods);
				showLoginLayout(new LoginMethod(getSelectedLoginMethod()), false);
			}				
		}
	}
	
	private void selectLoginMethod(int loginMethodValue) {
		// ArrayAdapter.getPosition returns -1 for a value not in the list, so an unknown method
		// leaves the current selection as it is.
		int selection = loginMethodAdapter.getPosition(new LoginMethod(loginMethodValue));
		if (selection  >= 0) {			
			loginMethodSpinner.setSelection(selection);
		}
	}
		
	/**
	 * All six input controls are enabled or disabled together, so the form never stays partly
	 * editable.
	 */
	private void setFieldsEnabled(boolean enabled) {
		RadioGroupUtils.setEnabledState(urlField, enabled);
		RadioGroupUtils.setEnabledState(loginMethodSpinner, enabled);
		RadioGroupUtils.setEnabledState(usernameField, enabled);
		RadioGroupUtils.setEnabledState(passwordField, enabled);
		RadioGroupUtils.setEnabledState(loginButton, enabled);
		RadioGroupUtils.setEnabledState(saveCredentialsBox, enabled);
	}
	
	/**
	 * Handles the keyboard action key by moving on to a target view: a Button is clicked, any
	 * other view gets focus. It acts only when both the source and the target are enabled and
	 * shown, and it always returns true, which consumes the action even when nothing is done.
	 */
	private static class EditorActionListener implements TextView.OnEditorActionListener {
		private final View targetView;
		
		public EditorActionListener(View targetView) {
			this.targetView = targetView;
		}
		
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// note: do not hide keyboard!!!!!
			if (textView.isEnabled() && textView.isShown()
				&& targetView.isEnabled() && targetView.isShown()
			) {
				if (targetView instanceof Button) {
					if (targetView.isEnabled()) targetView.performClick();
				} else {
					targetView.requestFocus();
				}
			}
			return true;
		}
	}
	
	/**
	 * Spinner adapter 
	 */
	public static class LoginMethodAdapter extends ArrayAdapter<LoginMethod> implements AdapterView.OnItemSelectedListener {
		/**
		 * Back reference used to switch the fragment's layout when an item is selected.
		 */
		private final BasicAuthFragment fragment;
		private final boolean hideSelectedItem;
		/**
		 * Last selected position, read by getDropDownView when hideSelectedItem is true.
		 */
		private int selectedPosition = 0;		
		
		public LoginMethodAdapter(BasicAuthFragment fragment, int[] supportedLoginMethods, boolean hideSelectedItem) {
			// The closed spinner and the dropdown rows use different layouts; the dropdown one is
			// set right after construction.
			super(
				fragment.getClientActivity(),
				ClientResources.layout.simple_spinner_dropdown_bright,
				android.R.id.text1,
				toLoginMethodList(supportedLoginMethods)
			);
			setDropDownViewResource(ClientResources.layout.simple_spinner_dropdown_bright_item);
			this.fragment = fragment;			
			this.hideSelectedItem = hideSelectedItem;
		}
		
		/**
		 * Keeps the input order and keeps duplicates as they are.
		 */
		private static List<LoginMethod> toLoginMethodList(int[] supportedLoginMethods) {
			List<LoginMethod> result = new ArrayList<LoginMethod>();
			for (int value: supportedLoginMethods) { result.add(new LoginMethod(value)); }
			return result;
		}
		
		/**
		 * An empty array is ignored, so the spinner is never emptied. Automatic notification is
		 * turned off during clear and addAll so that only one refresh happens;
		 * notifyDataSetChanged turns it back on.
		 */
		public void setLoginMethods(int[] supportedLoginMethods) {
			List<LoginMethod> loginMethods = toLoginMethodList(supportedLoginMethods);
			if (loginMethods != null && loginMethods.size() > 0) {
				setNotifyOnChange(false);
				clear();
				addAll(loginMethods);
				notifyDataSetChanged();
			}			
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View result;
			// The hidden row is a zero-height, GONE TextView. Normal rows pass a null convertView,
			// so this placeholder is never reused as a visible row.
			if (hideSelectedItem && position == selectedPosition) {
				TextView textView = new TextView(getContext());
				textView.setHeight(0);
				textView.setVisibility(View.GONE);
				result = textView;
			} else {
				result = super.getDropDownView(position, null, parent);
			}
			return result;
		}
		
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Also runs when selectLoginMethod calls setSelection; that path hides the keyboard,
			// unlike the update made while typing a URL.
			selectedPosition = position;
			LoginMethod item = (LoginMethod)parent.getItemAtPosition(position);
			fragment.showLoginLayout(item, true);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {	
		}
    }
}
