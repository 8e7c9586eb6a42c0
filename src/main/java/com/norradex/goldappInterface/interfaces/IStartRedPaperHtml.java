/*
 * Declares one method that builds an Intent from a Context and a URL.
 */
package com.norradex.goldappInterface.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * 红包网页
 */
public interface IStartRedPaperHtml {

    /**
     * Constant whose value matches the interface's own name.
     */
    String IStartRedPaperHtml = "IStartRedPaperHtml";

    Intent getStartRedPaperHtmlInstent(Context context, String url);

}
