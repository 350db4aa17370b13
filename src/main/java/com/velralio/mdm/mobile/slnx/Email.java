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
     * This overloads equals for an Email argument and compares tag with == and value and id by content.
     */
    public boolean equals(Email c) {
        return this.tag == c.tag
                && (this.value == null ? c.value == null : this.value.equals(c.value))
                && (this.id == null ? c.id == null : this.id.equals(c.id));
    }
    
}
