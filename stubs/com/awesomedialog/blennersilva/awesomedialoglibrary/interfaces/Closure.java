/* Stand-in for AwesomeDialog (not served): what a dialog button does. */
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

public interface Closure {
    void exec();
}
