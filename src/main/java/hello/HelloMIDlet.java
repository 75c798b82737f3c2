package hello;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class HelloMIDlet extends MIDlet implements CommandListener {


    private boolean midletPaused = false;

        private Command logoutCommand;
        private Command sendCommand;
        private Command loginCommand;
        private Command loginExitCommand;
        private Form form;
        private TextField msgField;
        private TextField mobileNoField;
        private StringItem charCountItem;
        private Alert alert;
        private Form loginForm;
        private TextField mobileField;
        private TextField passwordField;
        private StringItem developedByItem;
        private Spacer spacer;
        private StringItem infoItem;

    /**
     * Initilizes the application. It is called only once when the MIDlet is started. The method is called before the
     * <code>startMIDlet</code> method.
     */
    private void initialize() {


    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Started point.
     */
    public void startMIDlet() {

    switchDisplayable(null, getLoginForm());

    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Resumed point.
     */
    public void resumeMIDlet() {
    }


    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
   }


    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     *
     * @param command the Command that was invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
   if (displayable == form) {
               if (command ==logoutCommand) {
               switchDisplayable(null, getLoginForm());
               msgField.setString("");
               }

                else if (command == sendCommand) {
                   switchDisplayable(getAlert(), getForm());
                   new Thread() {
                   public void run() {
                   String rlt=null;
                   try {

                     String mob=mobileNoField.getString();
                     // keep only the last 10 digits of the number
                     if(mob.length()>10)
                         mob=mob.substring(mob.length()-10);
                      charCountItem.setText("Sending SMS to "+mob);
                     rlt = sendSMS(mobileField.getString(), passwordField.getString(), mob, msgField.getString());

                    
                    } catch (IOException ex) {
                       ex.printStackTrace();
                       rlt = ex.toString();
                   }
                   charCountItem.setText(rlt);
                   alert.setString(rlt);
                   }
                   }.start();
               }
           }

    else if (displayable == loginForm) {
                if (command == loginExitCommand) {


                        exitMIDlet();
                    
                } else if (command == loginCommand) {
                    switchDisplayable(null, getForm());
                  
                }
            }

    }

    /**
     * Returns an initiliazed instance of logoutCommand component.
     *
     * @return the initialized component instance
     */
    public Command getLogoutCommand() {
            if (logoutCommand == null) {
                logoutCommand = new Command("Logout", Command.BACK, 0);
            }
           
            return logoutCommand;
        }

    /**
     * Returns an initiliazed instance of form component.
     *
     * @return the initialized component instance
     */
    public Form getForm() {
        if (form == null) {
            form = new Form("Way2sms reliance mod by Sample Dev", new Item[] {getMobileNoField(),getMsgField(),getCharCountItem()});
            form.addCommand(getLogoutCommand());
            form.addCommand(getSendCommand());
            form.setCommandListener(this);
    
        }
        return form;
    }

    /**
     * Returns an initiliazed instance of sendCommand component.
     *
     * @return the initialized component instance
     */
    public Command getSendCommand() {
        if (sendCommand == null) {
            sendCommand = new Command("Send", Command.SCREEN, 0);
        }
        return sendCommand;
    }

    /**
     * Returns an initiliazed instance of mobileNoField component.
     *
     * @return the initialized component instance
     */
    public TextField getMobileNoField() {
        if (mobileNoField == null) {
            mobileNoField = new TextField("Mobile No", null, 150, TextField.PHONENUMBER);
        }
        return mobileNoField;
    }

    /**
     * Returns an initiliazed instance of msgField component.
     *
     * @return the initialized component instance
     */
    public TextField getMsgField() {
        if (msgField == null) {
            msgField = new TextField("Msg", null, 140, TextField.ANY);
            msgField.setLayout(Item.LAYOUT_DEFAULT);
            msgField.setPreferredSize(-1, 120);
        }
        return msgField;
    }

    /**
     * Returns an initiliazed instance of alert component.
     *
     * @return the initialized component instance
     */
    public Alert getAlert() {
        if (alert == null) {
            alert = new Alert("Alert");
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

   
    /**
     * Returns an initiliazed instance of charCountItem component.
     *
     * @return the initialized component instance
     */
    public StringItem getCharCountItem() {
        if (charCountItem == null) {
            charCountItem = new StringItem("", "140 Characters Remaining");
            charCountItem.setFont(getFont());
        }
        return charCountItem;
    }

    /**
     * Returns an initiliazed instance of loginExitCommand component.
     *
     * @return the initialized component instance
     */
    public Command getLoginExitCommand() {
        if (loginExitCommand == null) {
            loginExitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return loginExitCommand;
    }

    /**
     * Returns an initiliazed instance of loginCommand component.
     *
     * @return the initialized component instance
     */
    public Command getLoginCommand() {
        if (loginCommand == null) {
            loginCommand = new Command("Login", Command.SCREEN, 0);
        }
        return loginCommand;
    }

    /**
     * Returns an initiliazed instance of loginForm component.
     *
     * @return the initialized component instance
     */
    public Form getLoginForm() {
        if (loginForm == null) {
            loginForm = new Form("Login", new Item[] {getInfoItem(),getMobileField(),getPasswordField(),getSpacer(),getDevelopedByItem()});
            loginForm.addCommand(getLoginExitCommand());
            loginForm.addCommand(getLoginCommand());
            loginForm.setCommandListener(this);
         
        }
        return loginForm;
    }

    /**
     * Returns an initiliazed instance of mobileField component.
     *
     * @return the initialized component instance
     */
    public TextField getMobileField() {
        if (mobileField == null) {
            mobileField = new TextField("Mobile", null, 32, TextField.PHONENUMBER);
        }
        return mobileField;
    }

    /**
     * Returns an initiliazed instance of passwordField component.
     *
     * @return the initialized component instance
     */
    public TextField getPasswordField() {
        if (passwordField == null) {
            passwordField = new TextField("Password", null, 32, TextField.PASSWORD);
        }
        return passwordField;
    }

    /**
     * Returns an initiliazed instance of developedByItem component.
     *
     * @return the initialized component instance
     */
    public StringItem getDevelopedByItem() {
        if (developedByItem == null) {
            developedByItem = new StringItem("Developed By", "Sample Dev. [Visit www.mobile-apps.example for more stuffs.]", Item.HYPERLINK);
            developedByItem.setFont(getFont());
      
        }
        return developedByItem;
    }

    /**
     * Returns an initiliazed instance of spacer component.
     *
     * @return the initialized component instance
     */
    public Spacer getSpacer() {
        if (spacer == null) {
            spacer = new Spacer(16, 1);
            spacer.setPreferredSize(-1, 30);
        }
        return spacer;
    }

    /**
     * Returns an initiliazed instance of infoItem component.
     *
     * @return the initialized component instance
     */
    public StringItem getInfoItem() {
        if (infoItem == null) {
            infoItem = new StringItem("", "way2sms Registered Mobile no. & Password", Item.PLAIN);
            infoItem.setFont(getFont());
          
        }
        return infoItem;
    }




    /**
     * Returns an initiliazed instance of display component.
     *
     * @return the initialized component instance
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started. Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();
            startMIDlet();
        }
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     *
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }

 /**
	 * Sends an SMS through the gateway with a GET request and returns the response body.
	 * @param aUid - String - way2sms user id
         * @param aPwd - String - way2sms password
         * @param aPhone - String - Mobile Number to send SMS
         * @param aMsg - String - Message body
         * @return String - response body, or an empty string if the status is not OK
         * */
	public static String sendSMS(String aUid, String aPwd, String aPhone,String aMsg) throws IOException {
		HttpConnection c = null;

                String url = "http://sms-gateway.example/sms/way2sms.php?id=jCustomerWAPProv";

		url = url+"&uid="+urlEncode(aUid)+"&pwd="+urlEncode(aPwd);
		InputStream is = null;
                String out="";
                url = url + "&phone="+urlEncode(aPhone)+"&msg="+urlEncode(aMsg);
		try {
			// create a connection with the server
			c = (HttpConnection) Connector.open(url);

			// set the request method and headers
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("User-Agent","Profile/MIDP-1.0 Confirguration/CLDC-1.0");
                        getConnectionInformation(c);

			// Get the status code, causing the connection to be made
			final int respCode = c.getResponseCode();

			if (respCode == HttpConnection.HTTP_OK) {
				StringBuffer  sb = new StringBuffer();
				is = c.openDataInputStream();

				// Get the ResponseBody
				int ch;
				while ((ch = is.read()) != -1) {
					sb.append((char) ch);
				}
				System.out.println("Status"+sb.toString());
				out = sb.toString();
			} else {
		
				System.out.println("Error in opening HTTP Connection. Error#"+respCode);
			}

		} finally {

			if (is != null) {
				is.close();
			}

			if (c != null) {
				// Close the connection.
				c.close();
			}
		}
                return out;
        }

        /**
	 * Percent-encodes, as UTF-8 bytes, every character that is not a letter or a digit.
	 * @param aStr - String - text to encode
         * @return String - encoded text
         * */
	public static String urlEncode(String aStr){
                       
                            try {
                                    if(aStr==null) return null;
                                    StringBuffer aBuf = new StringBuffer(100);
			
				byte[] bytes = aStr.getBytes("UTF-8");
				for(int i=0; i<bytes.length; i++) {
			
				   char c = (char) (bytes[i] & 0xff);
			
				   if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')){
				       aBuf.append(c);
				   	}else if( c > 0xf ){
					        aBuf.append("%" +Integer.toHexString(c));
				    	}else{
					        aBuf.append("%0"+Integer.toHexString(c));
				    	}
				}
			
				return aBuf.toString();
                       
                       }catch(Exception e) {
			System.out.println("Exception, URLencode string is " + aStr);
			return null;
                      }
	}
public static void getConnectionInformation(HttpConnection hc) {
                System.out.println("Request URL: "+hc.getURL());
                System.out.println("Host: "+hc.getHost());
                System.out.println("Port: "+hc.getPort());
                System.out.println("File: "+hc.getFile());
                System.out.println("Query: "+hc.getQuery());
                System.out.println("Request Method: "+hc.getRequestMethod());
    }



    public Font getFont() {
        if (font == null) {
           font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
           
        }
        return font;
    }
    private Font font;

}
