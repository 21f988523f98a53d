/*
 * Builds a full-screen dialog where the user edits the mail recipients, one address per line,
 * prefilled from the shared Conf instance. On OK the text is written back to Conf, split into the
 * recipient array of the task's Mail, and the task is executed; Cancel just closes the dialog. The
 * one-argument constructor creates a fresh EmailAsyncTask for the given activity.
 */
package com.belviria.movil.movilpost.components

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.config.Conf
import com.belviria.movil.movilpost.utils.mail.EmailAsyncTask
import com.belviria.movil.movilpost.utils.mail.Mail

class InputDialogMail(val context: Activity, var task:EmailAsyncTask):
    AlertDialog.Builder(context,R.style.FullScreenDialogStyle){

    private val conf: Conf = Conf.inst

    /**
     * Reads through the current task, so replacing task also changes which Mail receives the
     * recipients.
     */
    fun mail():Mail = task.mail

    constructor(context: Activity):this(context, EmailAsyncTask(context))

    override fun create(): AlertDialog {


        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_input, null)
        this.setView(view)
        this.setTitle("Correo")
        val input = view.findViewById<TextInputLayout>(R.id.input)
        input.hint = "Escribe tu correo."
        val txtTO = view.findViewById<EditText>(R.id.editText)
        // Multi-line text lets the user enter several addresses, one per line, which the OK
        // handler then splits on newline.
        txtTO.inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        txtTO.isSingleLine=false
        txtTO.setText(conf.email_to)
        this.setPositiveButton(android.R.string.ok,DialogInterface.OnClickListener { dialog, which ->
            val to=txtTO.text.toString()
            conf.email_to=to
            conf.guardar()
            mail().to=to.split("\n").toTypedArray()
            enviar()
        })
        this.setNegativeButton(android.R.string.cancel,DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
        })
        return super.create()
    }

    protected fun enviar(){
        // An AsyncTask instance may be executed only once, so sending again requires assigning a
        // new EmailAsyncTask to task first.
        task.execute()
    }

    fun showDialog()=create().show()


}
