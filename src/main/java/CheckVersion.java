import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.manufacturer.evsabex.Evsabex;

public class CheckVersion {
  public static void main(String[] s) {

    Evsabex tkt = new Evsabex();
    String version = tkt.getVersion();
    
    boolean isLimited;
    try {
      // Only a RestrictionError for the "sig" module marks the installation as limited; any other
      // exception propagates.
      tkt.assertAllowedToRun("sig");
      isLimited=false;
    } catch (RestrictionError e) {
      isLimited = true;
    }
    
    // %2$s is the version and %1$s is the limited/unlimited flag, so the arguments are passed in
    // reverse order of their appearance.
    String format = "You are running ISM version %2$s (%1$s)";
    String dialogText = String.format(format, isLimited ? "limited" : "unlimited", version);
    
    System.out.println(dialogText);
    
  }
}
