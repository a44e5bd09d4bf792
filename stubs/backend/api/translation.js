// Stand-in for Google's Cloud Translation API v2 (translation.googleapis.com, reached here through
// the hosts file and the test certificate like the backend), as GoogleTranslateController calls
// it: POST /language/translate/v2 with the form fields q (one or more texts), target, format and
// key. There is no translation engine here: each text comes back marked with its target language,
// "[sv] text", so a run sees which texts were translated into what.
const { ApiError } = require('../lib');

exports.routes = [
  { method: 'POST', path: '/language/translate/v2', auth: 'none', handle: (req) => {
    const form = req.body instanceof URLSearchParams ? req.body : new URLSearchParams();
    const texts = form.getAll('q');
    const target = form.get('target') || '';
    if (!form.get('key')) throw new ApiError(403, 'forbidden', 'Forbidden', 'an API key is required');
    if (!/^[a-z]{2,3}(-[A-Za-z]{2,4})?$/.test(target) || texts.length === 0) {
      throw new ApiError(400, 'invalid_value', 'Invalid value', 'q and a language code as target are required');
    }
    return { data: { translations: texts.map((text) => ({ translatedText: `[${target}] ${text}` })) } };
  } },
];
