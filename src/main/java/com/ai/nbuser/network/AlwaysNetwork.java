/*
 * Common base that holds the activity each network helper reports its callbacks through.
 */
package com.ai.nbuser.network;

import com.ai.nbuser.AlwaysWLAN;

import java.io.Serializable;

public class AlwaysNetwork implements Serializable {

	private static final long serialVersionUID = 712112109891401034L;
	
	protected AlwaysWLAN context;
}
