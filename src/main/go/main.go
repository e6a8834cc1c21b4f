// Command gojni is libgojni.so: goCall answers the dwl proxies' natives by reflection on package dwl.
package main

/*
#include <jni.h>
#include <stdlib.h>
int refnum(JNIEnv *e, jobject o);
jobject proxy(JNIEnv *e, char *cls, int refnum);
char *jstr(JNIEnv *e, jstring s);
jstring nstr(JNIEnv *e, char *s);
*/
import "C"

import (
	"reflect"
	"strings"
	"sync"
	"sync/atomic"
	"unsafe"

	"m3u8loader/dwl"
)

var (
	count int32
	refs  sync.Map // refnum -> Go pointer, kept while the process lives
	nums  sync.Map // Go pointer -> refnum
	funcs = map[string]interface{}{
		"Dwl._1init":         func() {},
		"Dwl.getNumbersStr":  dwl.GetNumbersStr,
		"Dwl.openManager":    dwl.OpenManager,
		"Manager._1_1New":    func() *dwl.Manager { return dwl.OpenManager("") },
		"LoaderInfo._1_1New": func() *dwl.LoaderInfo { return new(dwl.LoaderInfo) },
		"Settings._1_1New":   func() *dwl.Settings { return new(dwl.Settings) },
	}
)

func main() {}

func ref(v interface{}) C.int {
	n, _ := nums.LoadOrStore(v, atomic.AddInt32(&count, 1))
	refs.Store(n, v)
	return C.int(n.(int32))
}

// goCall runs Class.method (JNI names) with arguments a into r: a function of funcs, else the Go
// method of that name, else the field that a getter or setter names.
//
//export goCall
func goCall(e *C.JNIEnv, o C.jobject, name *C.char, a *C.jvalue, r *C.jvalue) {
	defer func() { recover() }() // a bad index changes nothing and answers the zero value
	n := C.GoString(name)
	f := reflect.ValueOf(funcs[n])
	if !f.IsValid() {
		m := n[strings.Index(n, ".")+1:]
		p, _ := refs.Load(int32(C.refnum(e, o)))
		v := reflect.ValueOf(p)
		if f = v.MethodByName(strings.ToUpper(m[:1]) + m[1:]); !f.IsValid() {
			defer dwl.Mu.Unlock()
			dwl.Mu.Lock()
			fld := v.Elem().FieldByName(strings.TrimPrefix(m[3:], "Settings"))
			if m[0] == 'g' {
				put(e, unsafe.Pointer(r), fld, false)
			} else {
				fld.Set(arg(e, unsafe.Pointer(a), fld.Type()))
			}
			return
		}
	}
	args := make([]reflect.Value, f.Type().NumIn())
	for i := range args {
		args[i] = arg(e, unsafe.Add(unsafe.Pointer(a), 8*i), f.Type().In(i))
	}
	if out := f.Call(args); len(out) > 0 {
		put(e, unsafe.Pointer(r), out[0], strings.HasSuffix(n, "New"))
	}
}

func arg(e *C.JNIEnv, p unsafe.Pointer, t reflect.Type) reflect.Value {
	v := reflect.New(t).Elem()
	switch t.Kind() {
	case reflect.String:
		s := C.jstr(e, *(*C.jstring)(p))
		v.SetString(C.GoString(s))
		C.free(unsafe.Pointer(s))
	case reflect.Bool:
		v.SetBool(*(*C.jboolean)(p) != 0)
	case reflect.Float64:
		v.SetFloat(*(*float64)(p))
	default:
		v.SetInt(*(*int64)(p))
	}
	return v
}

// put converts v for Java; a Go pointer becomes its proxy (bare: its Seq.Ref), nil stays null.
func put(e *C.JNIEnv, p unsafe.Pointer, v reflect.Value, bare bool) {
	switch v.Kind() {
	case reflect.String:
		s := C.CString(v.String())
		*(*C.jstring)(p) = C.nstr(e, s)
		C.free(unsafe.Pointer(s))
	case reflect.Bool:
		if v.Bool() {
			*(*C.jboolean)(p) = 1
		}
	case reflect.Float64:
		*(*float64)(p) = v.Float()
	case reflect.Ptr:
		if !v.IsNil() {
			var cls *C.char
			if !bare {
				cls = C.CString("dwl/" + v.Elem().Type().Name())
				defer C.free(unsafe.Pointer(cls))
			}
			*(*C.jobject)(p) = C.proxy(e, cls, ref(v.Interface()))
		}
	default:
		*(*int64)(p) = v.Int()
	}
}
