/*
 * A JavaFX desktop client that allows only one running copy, signs a user in against a remote shop
 * API, and decrypts chosen files with a stored key before showing them in a zoomable full-screen
 * viewer. main() takes a loopback port lock and then launches HelloApplication. start() loads all
 * four FXML stages and calls auth(), which opens the login page or the main page depending on
 * whether a token is stored. Every network call here runs on a new single-thread executor and
 * reports to a listener object that calls back into saveAuthData, auth, showLogin,
 * showDialogConfirmCode or showImageViewer. Session state lives in Preferences (token, mobile,
 * pass, last_check), and the decryption key text lives in bil.prop under the key "gp".
 */
package com.example.exporttest

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.util.Calendar
import java.util.Optional
import java.util.Properties
import java.util.concurrent.Executors
import java.util.prefs.Preferences
import javafx.application.Application
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.geometry.Insets
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ScrollPane
import javafx.scene.control.Slider
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.FileChooser
import javafx.stage.Screen
import javafx.stage.Stage

/**
 * Holds the single-instance lock socket from checkIfRunning. Hiding the main, login or sign-up
 * stage sets this reference to null.
 */
var socket: ServerSocket? = null

/**
 * The `server` system property (for example http://127.0.0.1:8080) points every request, the
 * connection check and the system id's socket at that server. Unset, the addresses stay as written.
 */
val server: String? = System.getProperty("server")

/**
 * Runs synchronously on the caller's thread, which is the FX thread for every button handler here.
 * It succeeds only if a connection can be opened and its input stream obtained and closed.
 */
fun netIsAvailable(): Boolean
{
    return try
    {
        // When the `server` property is set, the probe goes to that server instead of the fixed
        // check address.
        val url = URL(server ?: "https://www.netcheck.example")
        val conn: URLConnection = url.openConnection()
        conn.connect()
        conn.getInputStream().close()
        true
    }
    catch (e: MalformedURLException)
    {
        // Only a malformed `server` setting can raise this, so it is rethrown unchecked.
        throw RuntimeException(e)
    }
    catch (e: IOException)
    {
        // Any I/O failure, such as DNS failure, a refused connection or a stream error, is
        // reported as offline rather than thrown.
        false
    }
}

/**
 * Writes to standard output only.
 */
fun log(log: String)
{
    println(log)
}

private fun checkIfRunning()
{
    try
    {
        // Bind to the localhost adapter; a taken port means another instance is running
        socket = ServerSocket(1499, 0, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    }
    catch (e: BindException)
    {
        System.err.println("Already running.")
        // Exit code 1 means another instance holds the port. Exit code 2 is used for any other
        // bind failure.
        System.exit(1)
    }
    catch (e: IOException)
    {
        System.err.println("Unexpected error.")
        e.printStackTrace()
        System.exit(2)
    }
}

/**
 * The lock must be taken before launch so that a duplicate process never starts the JavaFX
 * toolkit.
 */
fun main() {
    checkIfRunning()
    Application.launch(HelloApplication::class.java)
}

/**
 * The Application subclass owns every stage, loader and controller. Listener classes reach back
 * into it through its internal and public members to continue the login, sign-up and password
 * flows.
 */
class HelloApplication : Application() {

    /**
     * Sent as the app version in whoami requests.
     */
    private val appVersion = "v1.0.0"
    /**
     * Starts as "desktop" and is replaced in loadViews by the local IP address of the outgoing
     * interface. It is sent with the login, sign-up, change-password and whoami requests.
     */
    private var sysId = "desktop"

    /**
     * Per-user Preferences node for this package, assigned in start() before any other method
     * reads it.
     */
    private lateinit var pref: Preferences
    private lateinit var appStage: Stage

    /**
     * Created in loadViews; the public stages are hidden or shown by listener classes.
     */
    lateinit var mainStage: Stage
    lateinit var loginStage: Stage
    lateinit var signupStage: Stage
    private lateinit var imageStage: Stage

    /**
     * Kept so that each page's controller can be fetched with getController after load.
     */
    private lateinit var mainPageLoader: FXMLLoader
    private lateinit var loginPageLoader: FXMLLoader
    private lateinit var signUpPageLoader: FXMLLoader
    private lateinit var imagePageLoader: FXMLLoader

    /**
     * Filled when the matching page is first shown. Listeners read fields from these, so they must
     * not run before that page has been shown.
     */
    lateinit var loginController: LoginController
    lateinit var signUpController: SignUpController
    lateinit var mainController: MainController


    private var currentInputStream: FileInputStream? = null

    /**
     * Shows the main window, attaches all button handlers, and then runs the daily whoami check
     * with the stored mobile and token. setOnAction and setOnMouseClicked replace any earlier
     * handler, so calling this again does not stack duplicate handlers.
     */
    private fun showMain() {
        mainStage.show()
        mainController = mainPageLoader.getController<MainController>()

        mainController.btnOpenFile.setOnAction {
            openFile()
        }
        // Shows the fixed help text in a scrollable read-only area through showDialog.
        mainController.btnHelp.setOnAction {
            showDialog(
                "راهنما",
                """
نرم افزار اندروید جهت تلفن های همراه و نرم افزار ویندوز جهت کامپیوتر و لپ تاب به دلیل نمایش تعدادی از فایل های سایت www.nexaview.example طراحی شده اند.
\n
برخی از نقشه های اختصاصی که به همراه نرم افزار اندروید و ویندوز در سایت نکسا قرار دارند فقط از طریق نرم افزار اندروید و ویندوز قرار داده شده در سایت نکسا قابل مشاهده و استفاده می باشند .
        \n
جهت استفاده از نرم افزار اندروید و ویندوز در ابتدا باید در سایت ثبت نام نموده و پس از خرید محصول نرم افزارهای فوق را در تلفن همراه یا کامپیوتر نصب نمایید .
        \n
پس از نصب نرم افزار بر روی تلفن همراه یا کامپیوتر با شماره تلفن همراه و رمز عبوری که به وسیله آن در سایت ثبت نام نموده اید وارد نرم افزار می شوید .
        \n
در صورت فراموش کردن رمز عبور کافی است در پایین صفحه گزینه "بازیابی رمز عبور" را انتخاب کرده و شماره تلفن همراهی که به وسیله آن در سایت ثبت نام کرده اید را وارد نموده و گزینه " ارسال کد فعال سازی" را انتخاب نمایید پس از آن توسط پیامک کد 5 رقمی بر روی تلفن همراه شما ارسال می شود.
        \n
سپس کد ارسال شده توسط پیامک را به همراه رمز عبور جدید وارد نمایید و  توسط رمز عبور جدید وارد نرم افزار شوید .
        \n
نکته : در هنگام ورود نام کاربری و رمز عبور برای اولین بار حتما باید تلفن همراه یا کامپیوتر شما به اینترنت دسترسی داشته باشد .
        \n
 توجه : کاربر فقط قابلیت نصب نرم افزار را بر روی دو دستگاه خواهد داشت.
        \n
 به عنوان مثال هر کاربر می تواند نرم افزار را بروی یک تلفن همراه و یک کامپیوتر نصب نماید و یا کاربر می تواند نرم افزار را بر روی دو تلفن همراه و یا فقط بر روی دو کامپیوتر نصب نماید .
        \n
کاربر در صورت نصب نرم افزار بر روی بیش از دو دستگاه با پیغام  "تعداد نصب نرم افزار بیشتر از حد مجاز است با مدیریت سایت به شماره 09000000000 تماس بگیرید "  مواجه می شود و نمی تواند وارد نرم افزار شود .
        \n
نکته : در صورتیکه کاربر به دلیل موجهی مانند خرابی تلفن همراه یا کامپیوتر مجبور شود که نرم افزار را بر روی دستگاه دیگری نصب نماید و با پیغام  "تعداد نصب نرم افزار بیشتر از حد مجاز است با مدیریت سایت به شماره 09000000000 تماس بگیرید "  مواجه شود باید از طریق تلفن همراه با شماره 09000000000 به مدیریت سایت اطلاع دهد تا قادر به نصب نرم افزار بر روی تلفن همراه یا کامپیوتر دیگری باشد.
        \n
این نرم افزار به صورت آفلاین می باشد به این معنا که فقط برای اولین بار و در لحظه وارد کردن نام کاربری و رمز ورود باید به اینترنت دسترسی داشت و پس از آن در صورتی که کاربر از حساب کاربری خود خارج نشود احتیاج به اینترنت ندارد .
        \n
        پس از وارد کردن نام کاربری و رمز ورود می توانید توسط گزینه  "رمز گشایی و مشاهده فایل"  نقشه خریداری شده از سایت را انتخاب نمایید و نرم افزار بعد از رمزگشایی از فایل آن را نمایش می دهد.
        \n
دقت نمایید که در تلفن همراه فایل خریداری شده بعد از دانلود باید در پوشه دانلود download  قرار گیرد.
        \n
پوشه download  در محل ذخیره داخلی internal storage قرار دارد .
        \n
برای کسب اطلاعات  بیشتر به سایت مراجعه نمایید .
        \n
www.nexaview.example
        """.trimIndent()
            )
        }

        // A plain information alert with the site, email and phone, without an expandable area.
        mainController.btnContactUs.setOnAction {

            val alert = Alert(Alert.AlertType.INFORMATION)
            alert.title = "تماس با ما"
            alert.headerText = null
            alert.contentText = "  www.nexaview.example\n\n\nEmail : info@nexaview.example\n\n\nMobile : 09000000000"

            alert.showAndWait()
        }

        mainController.btnAbout.setOnAction {
            showDialog(
                "درباره ما",
                """
        وبسایت nexaview.example جهت تسهیل در امر دسترسی بهتر و ساده تر به نقشه ها و کاتالوگ های ماشین آلات راهسازی در سال 1399 توسط تیمی از مهندسان و تعمیرکاران ماشین آلات راهسازی شروع به فعالیت نمود


همکاران در امر تعمیرات ماشین آلات راهسازی در شاخه های برق و الکترونیک هیدرولیک و مکانیک فعال می باشند.


طراحی و ساخت مدارات برق و الکترونیک از دیگر فعالیتهای این تیم می باشد.


آموزش حرفه ای و اصولی تعمیرات ماشین آلات راهسازی همراه با کار عملی نیز در گستره فعالیتهای ما می باشد.


تعمیرات ماشین آلات راهسازی با استفاده از زبده ترین مهندسین و نیروهای آموزش دیده و با استفاده از به روزترین اطلاعات و تجهیزات آزمایشگاهی و کارگاهی صورت می پذیرد.


وبسایت نکسا جهت اعتماد کاربران گرامی مجوز نماد الکترونیکی Enamad را در تاریخ 1399.06.24 اخذ نمود."""
            )
        }

        // hostServices hands the URL to the system browser or mail client.
        mainController.tvSite.setOnMouseClicked {
            hostServices.showDocument("https://www.nexaview.example");
        }
        mainController.tvEmail.setOnMouseClicked {
            hostServices.showDocument("mailto:info@nexaview.example");
        }
        mainController.btnChangePass.setOnMouseClicked {
            // Connectivity is checked first. When offline, the user sees an error and nothing is
            // changed.
            if (netIsAvailable()) {

                val alert = Alert(Alert.AlertType.CONFIRMATION)
                alert.title = "تغییر رمز عبور"
                alert.headerText = "آیا مایل به تغییر رمز عبور هستید؟"
                alert.contentText =
                    " با تغییر رمز عبور بایستی مجددا وارد حساب کاربری شوید"

                val result = alert.showAndWait()
                if (result.get() == ButtonType.OK) {
                    // Clearing the token before the reset request means the next auth() call goes
                    // to login; the stored mobile is kept and reused for the reset.
                    pref.put("token", "")
                    val mobile = pref.get("mobile", "")
                    showDialogForget(mobile)
                }
            } else {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا"
                alert.headerText = "اتصال اینترنت وجود ندارد."
                alert.showAndWait()
            }

        }


        mainController.btnExit.setOnAction {

            val alert = Alert(Alert.AlertType.CONFIRMATION)
            alert.title = "خروج از حساب کاربری"
            alert.headerText = null
            alert.contentText =
                " آیا از حساب کاربری خود خارج می\u200cشوید؟ با خروج از حساب کاربری بایستی مجددا به اینترنت وصل شده و لاگین کنید."

            val result = alert.showAndWait()
            if (result.get() == ButtonType.OK) {
                // An empty token makes auth() take the login branch. That branch runs showLogin,
                // which clears all preferences, and then hides this main stage.
                pref.put("token", "")
                auth()
            }

        }

        // Both values may be empty strings if nothing was stored; whoAmI sends them as given.
        val token = pref.get("token", "")
        val mobile = pref.get("mobile", "")
        whoAmI(mobile, token)
    }

    /**
     * Sends the reset request on a background thread. It posts a RequestLogin with only the mobile
     * filled and hands the mobile to ForgetResponseListener so that later steps know which account
     * is being reset.
     */
    private fun showDialogForget(mobile: String) {

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val jsonRequest = RequestLogin(mobile, "", "")
            val mapper = ObjectMapper()
            val jsonData = mapper.writeValueAsString(jsonRequest)

            Api.post(
                "https://shop-api.example/api/v1/user/forget/",
                jsonData, "", ForgetResponseListener(this, mobile)
            )
        }
    }

    /**
     * Must run on the JavaFX application thread because it calls showAndWait. It blocks until the
     * user closes the dialog, then posts the code, the new password and sysId to change_pass on a
     * background thread.
     */
    internal fun showDialogConfirmCode(mobile: String) {
        // Create the custom dialog.
        val dialog: Dialog<Pair<String, String>> = Dialog<Pair<String, String>>()
        dialog.setTitle("تغییر رمز عبور")
        dialog.headerText = "لطفا رمز عبور جدیدی برای خود انتخاب کنید"

        // Set the button types.
        val changeButtonType = ButtonType("تغییر رمز عبور", ButtonBar.ButtonData.OK_DONE)
        dialog.dialogPane.buttonTypes.addAll(changeButtonType, ButtonType.CANCEL)

        // Create the code and password labels and fields.
        val grid = GridPane()
        grid.hgap = 10.0
        grid.vgap = 10.0
        grid.padding = Insets(20.0, 150.0, 10.0, 10.0)

        val code = TextField()
        code.promptText = "کد دریافت شده: "
        val password = PasswordField()
        password.promptText = "رمز عبور جدید: "

        grid.add(Label("کد دریافتی :"), 0, 0)
        grid.add(code, 1, 0)
        grid.add(Label("رمز عبور جدید :"), 0, 1)
        grid.add(password, 1, 1)

        // Enable/Disable change button depending on whether a code was entered.
        val changeButton = dialog.dialogPane.lookupButton(changeButtonType)
        // The button starts disabled and is enabled only once the code field holds non-blank text.
        // The password field is not checked, so an empty password can still be sent.
        changeButton.isDisable = true

        // Do some validation.
        code.textProperty().addListener { _, _, newValue ->
            changeButton.isDisable = newValue.trim().isEmpty()
        }
        dialog.dialogPane.content = grid

        // Request focus on the code field by default.
        Platform.runLater(code::requestFocus)

        // Convert the result to a code-password-pair when the change button is clicked.
        dialog.setResultConverter { dialogButton: ButtonType ->
            if (dialogButton === changeButtonType) {
                // Only the change button yields a pair. Cancel or closing the dialog yields null,
                // which leaves the Optional empty so no request is sent.
                return@setResultConverter Pair(code.text, password.text)
            }
            null
        }
        val result: Optional<Pair<String, String>> = dialog.showAndWait()
        result.ifPresent { codePassword ->
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {

                val jsonRequest =
                    RequestChangePass(mobile, codePassword.first, codePassword.second, sysId)

                val mapper = ObjectMapper()
                val jsonData = mapper.writeValueAsString(jsonRequest)
                Api.post(
                    "https://shop-api.example/api/v1/user/change_pass/",
                    jsonData,
                    "",
                    ConfirmCodeResponseListener(this)
                )
            }

        }
    }

    /**
     * Shows long text inside an information alert. The text goes into the expandable area, which
     * is opened up front, and the regular content is left empty, so only the scrollable wrapped
     * TextArea is visible.
     */
    private fun showDialog(title: String, text: String) {
        val alert = Alert(Alert.AlertType.INFORMATION)
        alert.title = title
        alert.headerText = null
        alert.contentText = ""

        val textArea = TextArea(text)
        textArea.isEditable = false
        textArea.isWrapText = true

        // Unbounded maximum sizes plus ALWAYS grow priorities let the text area fill the pane when
        // the alert is resized.
        textArea.maxWidth = Double.MAX_VALUE
        textArea.maxHeight = Double.MAX_VALUE
        GridPane.setVgrow(textArea, Priority.ALWAYS)
        GridPane.setHgrow(textArea, Priority.ALWAYS)

        val expContent = GridPane()
        expContent.maxWidth = Double.MAX_VALUE
        expContent.add(textArea, 0, 0)

        alert.dialogPane.expandableContent = expContent
        alert.dialogPane.isExpanded = true

        alert.showAndWait()
    }

    /**
     * Clears every preference each time the login page appears, including token, mobile, pass and
     * last_check. An empty last_check reads as "0", so the next whoAmI after logging in always
     * contacts the server.
     */
    internal fun showLogin() {
        pref.clear()

        loginStage.show()
        // Equal minimum and maximum sizes fix the window at 250x250.
        loginStage.minWidth = 250.0
        loginStage.minHeight = 250.0
        loginStage.maxWidth = 250.0
        loginStage.maxHeight = 250.0

        loginController = loginPageLoader.getController<LoginController>()
        loginController.btnLogin.setOnAction {

            // The field values are read inside the executor task, and LoginResponseListener
            // receives this instance and the same mapper to handle the reply.
            if (netIsAvailable()) {

                val executor = Executors.newSingleThreadExecutor()
                executor.execute {
                    val jsonRequest =
                        RequestLogin(loginController.edtMobile.text, loginController.edtPass.text, sysId)
                    val mapper = ObjectMapper()
                    val jsonData = mapper.writeValueAsString(jsonRequest)

                    Api.post(
                        "https://shop-api.example/api/v1/user/login/",
                        jsonData, "", LoginResponseListener(this, mapper)
                    )
                }

            } else {

                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا در ورود به حساب کاربری"
                alert.headerText = "اتصال اینترنت وجود ندارد."
                alert.showAndWait()
            }
        }

        // Asks for a mobile number and starts the same reset flow as the change-password button.
        // Cancelling the input dialog sends nothing.
        loginController.lblForget.setOnMouseClicked {
            if (netIsAvailable()) {

                val dialog = TextInputDialog("")
                dialog.title = "فراموشی رمز عبور"
                dialog.headerText = "کد فعالسازی به شماره موبایل شما پیامک خواهد شد"
                dialog.contentText = "شماره همراه خود را وارد کنید: "

                val result = dialog.showAndWait()
                result.ifPresent { mobile -> showDialogForget(mobile) }

            } else {

                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا"
                alert.headerText = "اتصال اینترنت وجود ندارد."
                alert.showAndWait()
            }
        }

        loginController.lblSignUp.setOnMouseClicked {
            showSignup()
            loginStage.hide()
        }
    }

    /**
     * Shows the sign-up window fixed at 250x320 and wires its buttons. Registration is sent only
     * after a length check on the mobile and password fields.
     */
    private fun showSignup() {

        signupStage.show()
        signupStage.minWidth = 250.0
        signupStage.minHeight = 320.0
        signupStage.maxWidth = 250.0
        signupStage.maxHeight = 320.0

        signUpController = signUpPageLoader.getController<SignUpController>()

        signUpController.btnSignUp.setOnAction {
            // Only lengths are checked. For example, a 10-character mobile such as "0912345678" or
            // a 3-character password is rejected. Non-digit characters in an 11-character mobile
            // still pass.
            if (signUpController.edtMobile.text.length < 11 ||
                signUpController.edtPass.text.length < 4
            ) {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا"
                alert.headerText = "شماره موبایل 11 رقمی و رمز عبور معتبر وارد کنید."
                alert.showAndWait()
                return@setOnAction
            }

            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                // The platform is sent as "win" together with sysId. SignupListener then asks for
                // the SMS code.
                val jsonRequest = RequestSignUp(
                    signUpController.edtMobile.text,
                    signUpController.edtPass.text,
                    signUpController.edtName.text,
                    signUpController.edtFamily.text,
                    "appVersion", "win", sysId)
                val mapper = ObjectMapper()
                val jsonData = mapper.writeValueAsString(jsonRequest)
                Api.post(
                    "https://shop-api.example/api/v1/user/register/",
                    jsonData, "", SignupListener(this)
                )
            }

        }

        // Going back to login clears all preferences through showLogin.
        signUpController.lblLogin.setOnMouseClicked {
            showLogin()
            signupStage.hide()
        }
    }

    /**
     * Reads the whole stream into an Image, wraps it in a pannable ScrollPane with a zoom slider,
     * and shows it on imageStage sized to the primary screen's visual bounds. The FXML scene that
     * loadViews put on that stage is replaced each time.
     */
    internal fun showImageViewer(inputStream: InputStream) {

        val imageFile = Image(inputStream)
        val view = ImageView(imageFile)
        view.isPreserveRatio = true

        view.onMouseEntered = EventHandler { view.cursor = Cursor.OPEN_HAND }
        view.onMousePressed = EventHandler { view.cursor = Cursor.CLOSED_HAND }
        view.onMouseReleased = EventHandler { view.cursor = Cursor.OPEN_HAND }
        view.onMouseExited = EventHandler { view.cursor = Cursor.DEFAULT }

        val sp = ScrollPane(view)
        sp.isPannable = true
        // Scroll values run from 0 to 1 by default, so 0.5 starts the view centred.
        sp.hvalue = 0.5
        sp.vvalue = 0.5

        // Zoom slider below the image, keeping the scroll position while resizing
        val slider = Slider(0.0, 1.0, 0.2)
        slider.blockIncrement = .2
        slider.valueProperty().addListener { _, _, newV ->
            val x: Double = sp.hvalue
            val y: Double = sp.vvalue
            view.fitWidth = imageFile.width * newV.toDouble()
            sp.hvalue = x
            sp.vvalue = y
        }

        val root = BorderPane(sp)
        root.bottom = slider

        // Visual bounds exclude areas such as the taskbar, so the window fills only the usable
        // screen area.
        val bounds = Screen.getPrimary().visualBounds

        imageStage.scene = Scene(root)
        imageStage.x = bounds.minX
        imageStage.y = bounds.minY
        imageStage.width = bounds.width
        imageStage.height = bounds.height
        imageStage.show()

    }

    /**
     * Sets the slider's range and then its value, in that order.
     */
    private fun adjustSlider(slider: Slider, min: Double, max: Double, start: Double) {
        slider.min = min
        slider.max = max
        slider.value = start
    }

    /**
     * The order matters. Preferences must exist and loadViews must have created every stage and
     * loader before auth(), because both showLogin and showMain use them.
     */
    override fun start(stage: Stage) {
        appStage = stage

        pref = Preferences.userNodeForPackage(HelloApplication::class.java)

        loadViews()
        auth()
    }

    /**
     * Stores the session returned by the server. The token, mobile and password go to Preferences,
     * where the password is later used as the decryption passphrase, and the key text overwrites
     * bil.prop.
     */
    internal fun saveAuthData(responseLogin: ResponseLogin) {

        pref.put("token", responseLogin.data.token)
        pref.put("mobile", responseLogin.data.mobile)
        pref.put("pass", responseLogin.data.pass)

        saveLongData(responseLogin.data.key)
    }

    /**
     * Logs the current time, works out sysId from the outgoing interface, and builds a stage for
     * each of the four FXML pages. Loading a missing or broken FXML file throws here, and start()
     * does not catch it.
     */
    private fun loadViews() {

        val rightNow = Calendar.getInstance()
        val hour = rightNow.get(Calendar.HOUR_OF_DAY) // return the hour in 24 hrs format (ranging from 0-23)
        val min = rightNow.get(Calendar.MINUTE)
        val sec = rightNow.get(Calendar.SECOND)

        // The local address of the outgoing interface serves as the system id
        DatagramSocket().use { socket ->
            socket.connect(InetAddress.getByName(server?.let { URL(it).host } ?: "8.8.8.8"), 10002)
            sysId = socket.localAddress.hostAddress
        }

        log("loadViews -> $hour:$min:$sec$sysId")

        //Load main page
        mainPageLoader = FXMLLoader(MainController::class.java.getResource("main_view.fxml"))
        val sceneMain = Scene(mainPageLoader.load<Parent>(), 400.0, 300.0)
        mainStage = Stage()
        // Hiding this stage, or the login or sign-up stage, clears the global lock reference; the
        // image stage does not.
        mainStage.onHiding = EventHandler { socket = null }
        mainStage.title = "NexaView " + "نمایشگر عکس"
        mainStage.scene = sceneMain
        // Key presses and typed keys on the main scene are only logged.
        mainStage.scene.setOnKeyPressed { event -> log("setOnKeyPressed=>" + event.code) }
        mainStage.scene.setOnKeyTyped { event -> log("setOnKeyTyped=>" + event.code) }

        //Load login page
        loginPageLoader = FXMLLoader()
        loginPageLoader.location = HelloApplication::class.java.getResource("login_view.fxml")
        val loginScene = Scene(loginPageLoader.load<Parent>(), 250.0, 250.0)
        loginStage = Stage()
        loginStage.onHiding = EventHandler { socket = null }
        loginStage.title = "ورود به حساب کاربری"
        loginStage.scene = loginScene

        //Load signUp page
        signUpPageLoader = FXMLLoader()
        signUpPageLoader.location = HelloApplication::class.java.getResource("signup_view.fxml")
        val signUpScene = Scene(signUpPageLoader.load<Parent>(), 250.0, 250.0)
        signupStage = Stage()
        signupStage.onHiding = EventHandler { socket = null }
        signupStage.title = "ثبت نام"
        signupStage.scene = signUpScene

        //Load ImageView page
        imagePageLoader = FXMLLoader()
        imagePageLoader.location = HelloApplication::class.java.getResource("image_show_view.fxml")
        // This scene is a placeholder that showImageViewer replaces with its own content.
        val imageScene = Scene(imagePageLoader.load<Parent>())
        imageStage = Stage()
        imageStage.title = "مشاهده فایل"
        imageStage.scene = imageScene
    }

    private fun whoAmI(mobile: String, token: String) {

        val lastCheck = pref.get("last_check", "0")
        val now = System.currentTimeMillis()
        var isMustCheck = false
        if (lastCheck == "0") {
            isMustCheck = true
        }

        var diff = now.toDouble() - lastCheck.toDouble()
        if (diff / 1000 / 60 / 60 > 24) {
            isMustCheck = true
        }

        if (isMustCheck) {

            // The timestamp is written before connectivity is known, so an offline attempt also
            // counts as today's check.
            pref.put("last_check", now.toString())
            log(" yeas need to check last:$lastCheck now:$now diff:$diff")
            if (netIsAvailable()) {
                log("nethast")
                val executor = Executors.newSingleThreadExecutor()
                executor.execute {
                    // The request carries the stored mobile, appVersion, "Desktop" and sysId, and
                    // the stored token goes as the third argument of Api.post.
                    val jsonRequest = RequestWhoAmI("", mobile, appVersion, "Desktop", sysId)
                    val mapper = ObjectMapper()
                    val jsonData = mapper.writeValueAsString(jsonRequest)
                    Api.post(
                        "https://shop-api.example/api/v1/user/whoami/",
                        jsonData, token, WhoAmIListener(mapper, this)
                    )
                }
            } else {
                log("net nist")
                // The guard is needed because this can run before the login stage has been
                // created.
                if (this::loginStage.isInitialized) {
                    loginStage.hide()
                }
            }
        } else {
            log("Dont need to check last:$lastCheck now:$now diff:$diff")
        }
    }

    /**
     * Routes the user by the stored token. An empty token shows the login page and hides the main
     * stage if it exists; any other value shows the main page and starts whoAmI.
     */
    internal fun auth() {
        val token = pref.get("token", "")
        log("auth")
        if (token.isNullOrEmpty()) {
            showLogin()
            if (this::mainStage.isInitialized) {
                mainStage.hide()
            }
        } else {
            showMain()
        }
    }


    /**
     * Reads bil.prop from the current working directory and returns its "gp" value, or an empty
     * string if the key is absent. If the file is missing, FileNotFoundException propagates to
     * openFile.
     */
    private fun getLongData(): String {
        val reader = FileReader("bil.prop")
        val prop = Properties()
        prop.load(reader)
        return prop.getProperty("gp", "")
    }

    /**
     * Replaces the whole bil.prop file in the working directory with a single "gp" entry and a
     * comment header line.
     */
    private fun saveLongData(value: String) {
        val prop = Properties()
        prop.setProperty("gp", value)
        val file = File("bil.prop")
        val fileOutputStream = FileOutputStream(file)
        prop.store(fileOutputStream, "nexaview.example")
    }


    /**
     * Lets the user pick a .bil or .jpg file, then decrypts it on a background thread. The key is
     * the text stored in bil.prop and the passphrase is the stored password. OpenFileLoadListener
     * receives the outcome. Cancelling the chooser does nothing further.
     */
    private fun openFile() {

        mainController.progress.isVisible = true

        val fileChooser = FileChooser()
        fileChooser.extensionFilters.addAll(
            FileChooser.ExtensionFilter("NexaView encrypted file", "*.bil"),
            FileChooser.ExtensionFilter("NexaView file", "*.jpg")
        )

        val selectedFile: File? = fileChooser.showOpenDialog(mainStage)

        if (selectedFile != null) {
            val absolutePath: String = selectedFile.absolutePath
            log(absolutePath)

            val fileInputStream = FileInputStream(selectedFile)
            // key data as a stream
            val keyStreamFile: InputStream = ByteArrayInputStream(getLongData().encodeToByteArray())

            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                val pgHelper = PgpHelper()
                // An empty stored password becomes an empty char array passed as the passphrase.
                pgHelper.decryptFile(fileInputStream, keyStreamFile, pref.get("pass", "").toCharArray(), OpenFileLoadListener(this))
            }

        }
    }

}
