package main.java.bedrock;

public final class BuildConfig {
	
    public final static boolean DEBUG = false;
    
}
