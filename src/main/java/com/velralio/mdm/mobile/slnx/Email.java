package com.velralio.mdm.mobile.slnx;

/**
 * Represents an email address in the context of available destinations.
 */
public class Email extends Node {
	
	Email(){
		
	}
    Email(Recipients tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    Email(Node node) {
        super(node);
    }

    /**
     * The recipient field this address belongs to.
     */
    Recipients tag;
    
    /**
     * This overloads equals for an Email argument and compares tag, value and id with ==.
     */
    public boolean equals(Email c) {
        return this.tag == c.tag && this.value == c.value && this.id == c.id;
    }
    
}
