/*
 * Holds where and how a visible signature is drawn on a PDF: its position, size, offsets, an
 * optional image, whether signer info is shown, whether it is active at all, and which page to
 * use. All lengths are stored in PDF points. The "MM" accessors convert to and from millimetres
 * with mmToPoints and pointsToMM. Values come from the field defaults, the full constructor, or
 * setOptions. setOptions reads a Properties set, taken directly or from Preferences, using the key
 * constants below. Numeric properties there may be plain points or carry an "mm" suffix.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.Preferences;

import java.io.File;
import java.util.Properties;

/**
 * This class contains various options for visible signatures.
 *
 */
public class VisibleSignatureOptions {

	/**
	 * Constants related to PDF properties.
	 */

	public static final String X="sig.Pdf.VisibleSignature.X";	
	public static final String Y="sig.Pdf.VisibleSignature.Y";	
	public static final String WIDTH="sig.Pdf.VisibleSignature.Width";	
	public static final String HEIGHT="sig.Pdf.VisibleSignature.Height";	
	public static final String OFFX="sig.Pdf.VisibleSignature.OffsetX";	
	public static final String OFFY="sig.Pdf.VisibleSignature.OffsetY";	
	public static final String USE_IMAGE="sig.Pdf.VisibleSignature.UseImage";	
	public static final String IMAGE="sig.Pdf.VisibleSignature.Image";		
	public static final String INFO="sig.Pdf.VisibleSignature.Info";
	/**
	 * ACTIVE is also the common prefix of the other visible-signature keys. Only an exact key
	 * lookup is done, so the prefix does not clash with them.
	 */
	public static final String ACTIVE="sig.Pdf.VisibleSignature";
	public static final String PAGE="sig.Pdf.SignaturePosition";
	
    /* Conversions between millimetres and PDF points (1/72 inch).
     */
    public static float mmToPoints(float mm)
    {
    	// 72 points per inch divided by 25.4 mm per inch gives about 2.8346 points per mm, so 20
    	// mm becomes about 56.69 points.
    	return 72 / 25.4f * mm;
    }
    
    /**
     * Inverse of mmToPoints; 56.69 points gives back about 20 mm, with float rounding.
     */
    public static float pointsToMM(float points)
    {
    	return points / (72 / 25.4f);
    }

    //hard coded values
    private float DEF_X = mmToPoints(2);
    /**
     * Instance initialisers run in declaration order, so DEF_WIDTH must already be set when
     * DEF_OFFSETX is computed. With the defaults this gives 56.69 + 5.67 ≈ 62.36 points, that is
     * 22 mm.
     */
    private float DEF_Y = mmToPoints(2);
    private float DEF_WIDTH = mmToPoints(20);
    private float DEF_HEIGHT = mmToPoints(20);
    private float DEF_OFFSETX = DEF_WIDTH+mmToPoints(2);
    private float DEF_OFFSETY = 0;
    private boolean DEF_INFO = true;
    private boolean DEF_USEIMAGE = false;
	private boolean DEF_ACTIVE = false;
	private String DEF_PAGE = "first";
    
    private float locationX = DEF_X;
    private float locationY = DEF_Y;
    private float width = DEF_WIDTH;
    private float height = DEF_HEIGHT;
    private float offsetX = DEF_OFFSETX;
    private float offsetY = DEF_OFFSETY;
    private boolean info = DEF_INFO;
    private boolean useImage = DEF_USEIMAGE;
    /**
     * Stays null until set; no default image path exists.
     */
    private String imagePath ;
    private java.io.File imageFile;
    private boolean active = DEF_ACTIVE;
    private String page = DEF_PAGE;
    
    public VisibleSignatureOptions()
    {
    	
    }
    
    /**
     * Starts from the field defaults, then overrides them with whatever keys the preferences hold.
     */
    public VisibleSignatureOptions(Preferences prefs)
    {
    	setOptions(prefs);
    }

    /**
     * Lengths here are in points, not millimetres. The Boolean arguments are unboxed when passed
     * to the boolean setters, so they must be non-null.
     */
    public VisibleSignatureOptions(float locationX, float locationY,
    		float width, float height, float offsetX, float offsetY,
			String imagePath, Boolean useImage, Boolean info, Boolean active, String page) {
    	setLocationX(locationX);
    	setLocationY(locationY);
    	setWidth(width);
    	setHeight(height);
    	setOffsetX(offsetX);
    	setOffsetY(offsetY);
    	setImagePath(imagePath);
    	setUseImage(useImage);
    	setInfo(info);
    	setActive(active);
    	setPage(page);
	}
    
    public void setOptions(Preferences prefs)
    {
    	Properties p = prefs.getAllProperties();
    	
    	setOptions(p);
    }

    /**
     * Numeric keys fall back to the current field values, so missing ones leave those unchanged.
     * The image path becomes null if IMAGE is absent. The boolean keys and PAGE fall back to fixed
     * literals (false, true, false, "first"), so missing ones reset any earlier setting.
     */
    @NeedLicense(feature="sig.ext.simple.visibleoptions")
    public void setOptions(Properties p)
    {
    	setLocationX(getProperty(p, X, locationX));
    	setLocationY(getProperty(p, Y, locationY));
    	setWidth(getProperty(p, WIDTH, width));
    	setHeight(getProperty(p, HEIGHT, height));
    	setOffsetX(getProperty(p, OFFX, offsetX));
    	setOffsetY(getProperty(p, OFFY, offsetY));
    	setImagePath(p.getProperty(IMAGE));
    	setUseImage(getProperty(p, USE_IMAGE, false));
    	setInfo(getProperty(p, INFO, true));
    	setActive(getProperty(p, ACTIVE, false));
    	setPage(getProperty(p, PAGE, "first"));
    }
	/**
	 * Any present value other than a case-insensitive "true" parses as false; only an absent key
	 * yields defValue.
	 */
	private boolean getProperty(Properties props, String key, boolean defValue)
    {
	   String val = props.getProperty(key);
	   boolean result = defValue;
	   
	   if (val != null)
	   {
		   result = Boolean.parseBoolean(val);
	   }
	   
	   return result;
    }
    
	private String getProperty(Properties props, String key, String defValue)
    {
		String val = props.getProperty(key);
		String result = defValue;
		
		if (val != null)
		{
			result = val;
		}
		return result;
    }

	/**
	 * Only the text before the first "mm" is parsed. For example, "10mm" parses as 10 and becomes
	 * about 28.35 points, while "10" stays 10 points. A non-numeric value makes Float.parseFloat
	 * throw NumberFormatException out of setOptions.
	 */
	private float getProperty(Properties props, String key, float defValue)
    {
		Boolean mmDetected = false;
		String val = props.getProperty(key);
		float result = defValue;
		
		
		if (val != null)
		{
			int mmIndex = val.indexOf("mm");
			if (mmIndex != -1)
			{
			    val = val.substring(0, mmIndex);
				mmDetected = true;				
			}
			result = Float.parseFloat(val);
			if (mmDetected)
			{
				result = mmToPoints(result);
			}
		}
				
		return result;
    }
    
	public float getLocationX() {
		return locationX;
	}
	
	public float getMMLocationX() {
		return pointsToMM(locationX);
	}

	public void setLocationX(float locationX) {
		this.locationX = locationX;
	}

	public void setMMLocationX(float locationX)
	{
		this.locationX = mmToPoints(locationX);
	}
	
	public float getLocationY() {
		return locationY;
	}
	
	public float getMMLocationY() {
		return pointsToMM(locationY);
	}

	public void setLocationY(float locationY) {
		this.locationY = locationY;
	}

	public void setMMLocationY(float locationY)
	{
		this.locationY = mmToPoints(locationY);
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getMMWidth() {
		return pointsToMM(width);
	}

	public void setWidth(float width) {
		this.width = width;
	}
	
	public void setMMWidth(float width) {
		this.width = mmToPoints(width);
        }
    
	public float getOffsetX() {
		return offsetX;
	}
	
	public float getMMOffsetX() {
		return pointsToMM(offsetX);
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setMMOffsetX(float offsetX) {
		this.offsetX = mmToPoints(offsetX);
	}
	
	public float getOffsetY() {
		return offsetY;
	}
	
	public float getMMOffsetY() {
		return pointsToMM(offsetY);
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
	
	public void setMMOffsetY(float offsetY) {
		this.offsetY = mmToPoints(offsetY);
	}
	
	public float getHeight() {
		return height;
	}
	
	public float getMMHeight() {
		return pointsToMM(height);
	}

	public void setHeight(float height) {
		this.height = height;
	}
	
	public void setMMHeight(float height) {
		this.height = mmToPoints(height);
    }
	
	public boolean isUseImage() {
		return useImage;
	}

	public void setUseImage(boolean useImage) {
		this.useImage = useImage;
	}
	
	public boolean isInfo() {
		return info;
	}
	
	public void setInfo(boolean info) {
		this.info = info;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public void setImageFile(java.io.File imageFile)
	{
		this.imageFile = imageFile;
	}
	
	/**
	 * An explicitly set File wins, even if it does not exist. Otherwise the path is used only when
	 * a file exists there; else the result is null.
	 */
	public java.io.File getImageFile() {
		if (imageFile == null)
		{
			if (imagePath != null)
			{
				File file = new java.io.File(imagePath);
				if (file.exists())
					return file;
			}
			return null;
		}
		return imageFile;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setPage(String page)
	{
		this.page = page;
	}
	
	public String getPage()
	{
		return this.page;
	}
}
